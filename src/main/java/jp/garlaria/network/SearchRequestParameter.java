/*
 * Turns the search screen's checkbox groups into request parameters, reading the outer list by
 * position. In group 0, each selected facility sets the fixed key matching its exact name to "1".
 * Group 1 collects the selected names into one list under other_facility. In group 2, entries 0, 1
 * and 2 give address, game and free_word when not blank. Groups past index 2 are ignored, and
 * unselected or blank entries add no key.
 */
package jp.garlaria.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.garlaria.models.StoreCheckBox;

import org.apache.commons.lang3.StringUtils;

public class SearchRequestParameter {
    /**
     * An empty outer list, or nothing selected, yields an empty map. Values are Object because
     * other_facility holds an ArrayList while every other key holds a String.
     */
    public static Map<String, Object> createSearchRequestParameter(ArrayList<ArrayList<StoreCheckBox>> storeCheckBoxAll) {
        Map<String, Object> paramMap = new HashMap<>();

        ArrayList<String> otherFacilityArray = new ArrayList<>();

        for(int categoryIndex = 0; categoryIndex < storeCheckBoxAll.size(); categoryIndex++){

            ArrayList<StoreCheckBox> storeCheckBoxs = storeCheckBoxAll.get(categoryIndex);// 選択したカテゴリ

            for (int boxIndex = 0; boxIndex < storeCheckBoxs.size(); boxIndex++) {
                StoreCheckBox storeCheckBox = storeCheckBoxs.get(boxIndex);
                //施設の設定
                if (categoryIndex == 0) {
                    // Names are compared to fixed strings exactly, so a label differing in any
                    // character sets no key. The selected flag is checked as well, so an
                    // unselected box with a matching name adds nothing.
                    if (storeCheckBox.getName().equals("\u30ab\u30e9\u30aa\u30b1") && storeCheckBox.isSelected()) {
                        paramMap.put("karaoke", "1");
                    }
                    if (storeCheckBox.getName().equals("\u30c0\u30fc\u30c4") && storeCheckBox.isSelected()) {
                        paramMap.put("darts", "1");
                    }
                    if (storeCheckBox.getName().equals("\u30d3\u30ea\u30e4\u30fc\u30c9") && storeCheckBox.isSelected()) {
                        paramMap.put("billiards", "1");
                    }
                    if (storeCheckBox.getName().equals("\u5353\u7403") && storeCheckBox.isSelected()) {
                        paramMap.put("table_tennis", "1");
                    }
                    if (storeCheckBox.getName().equals("\u7981\u7159\u5e2d") && storeCheckBox.isSelected()) {
                        paramMap.put("no_smoke", "1");
                    }
                    if (storeCheckBox.getName().equals("Wi-Fi\u30b5\u30fc\u30d3\u30b9") && storeCheckBox.isSelected()) {
                        paramMap.put("wifi", "1");
                    }
                    if (storeCheckBox.getName().equals("\u30d5\u30a1\u30df\u30ea\u30fc\u30eb\u30fc\u30e0") && storeCheckBox.isSelected()) {
                        paramMap.put("family", "1");
                    }
                    if (storeCheckBox.getName().equals("\u30b7\u30e3\u30ef\u30fc\u30eb\u30fc\u30e0") && storeCheckBox.isSelected()) {
                        paramMap.put("shower", "1");
                    }
                    if (storeCheckBox.getName().equals("\u30af\u30ec\u30b8\u30c3\u30c8\u30ab\u30fc\u30c9") && storeCheckBox.isSelected()) {
                        paramMap.put("creditcard", "1");
                    }
                }
                //その他設備の設定
                if (categoryIndex == 1 && storeCheckBox.isSelected()) {
                    // The same list is put again for each selected box, so the key always points
                    // to the one growing list. For example, selected boxes named A and B give
                    // other_facility = [A, B]; with none selected the key is absent.
                    otherFacilityArray.add(storeCheckBox.getName());
                    paramMap.put("other_facility", otherFacilityArray);
                }

                //その他のカテゴリの設定
                if (categoryIndex == 2) {
                    // This group reads only the name, never the selected flag. isNotBlank skips a
                    // name that is null, empty or whitespace only, and positions past 2 are
                    // ignored.
                    if (boxIndex == 0 && StringUtils.isNotBlank(storeCheckBox.getName())) {
                        paramMap.put("address", storeCheckBox.getName());
                    }
                    if (boxIndex == 1 && StringUtils.isNotBlank(storeCheckBox.getName())) {
                        paramMap.put("game", storeCheckBox.getName());
                    }
                    if (boxIndex == 2 && StringUtils.isNotBlank(storeCheckBox.getName())) {
                        paramMap.put("free_word", storeCheckBox.getName());
                    }
                }
            }
        }
        return paramMap;
    }
}
