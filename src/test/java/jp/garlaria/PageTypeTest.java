package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.garlaria.consts.CarrierCode;
import jp.garlaria.consts.PageType;

import org.junit.Test;

public class PageTypeTest {

    @Test
    public void tabPositionsAndPageNamesFindTheirPages() {
        PageType[] tabs = {PageType.TOP, PageType.COUPON, PageType.SHOP, PageType.CARD, PageType.MEMO};
        for (int position = 0; position < tabs.length; position++) {
            assertEquals(tabs[position], PageType.getPageType(position));
            assertTrue(tabs[position].isTab());
        }
        assertEquals(PageType.FOOD_TUTORIAL, PageType.getPageType("food_tutorial"));
        assertEquals(PageType.SHOP_VACANT, PageType.getPageType("shop_vacant"));
        assertTrue(PageType.getPageType("howto").isSlideMenu());

        for (PageType unknown : new PageType[]{PageType.getPageType("no_such_page"), PageType.getPageType(""),
                PageType.getPageTypeUrl("http://example.com/coupon.php?app_id=1")}) {
            assertEquals(PageType.NONE, unknown);
            assertFalse(unknown.isTab() || unknown.isSlideMenu());
        }
    }

    @Test
    public void pageUrlsCarryingTheAppIdOrVersionFindTheirPages() {
        assertEquals(PageType.COUPON, PageType.getPageTypeUrl(PageType.COUPON.getUrl() + "2077bfcc11396ae1"));
        assertEquals(PageType.HOETO, PageType.getPageTypeUrl(PageType.HOETO.getUrl() + "3.7.2"));
        assertEquals(PageType.FAQ, PageType.getPageTypeUrl(PageType.FAQ.getUrl()));
    }

    @Test
    public void simOperatorsGiveTheirCarriers() {
        assertEquals(CarrierCode.DOCOMO, CarrierCode.getCarrierCode("44010"));
        assertEquals(CarrierCode.AU, CarrierCode.getCarrierCode("44051"));
        assertEquals(CarrierCode.SOFTBANK, CarrierCode.getCarrierCode("44020"));
        assertEquals(CarrierCode.OTHER, CarrierCode.getCarrierCode(""));
    }
}
