/*
 * Feeds an ExpandableListView with a three-group search form whose state lives in StoreCheckBox
 * objects held by the caller. The first two groups show rows of toggleable check boxes. The third
 * group shows up to three input rows, each with its own search button: a region spinner, a spinner
 * over the gamas list and a free-word field. Each row writes the user's change straight into its
 * StoreCheckBox and then reports it by calling the list's OnItemClickListener with the group
 * position, so the host reads the updated objects back through getChildren. Views are rebuilt on
 * each call and take their look from those model objects.
 */
package jp.garlaria.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.garlaria.R;
import jp.garlaria.models.StoreCheckBox;

public class StoreSearchExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Group titles from createGroupsItemList. Its size of three fixes getGroupCount and the
     * positions 0, 1 and 2 that the view methods branch on.
     */
    private ArrayList<String> groups;
    /**
     * One inner list per group, indexed by group position. It must hold at least three lists, and
     * the third needs entries 0 to 2 for the region, game and free-word rows.
     */
    private ArrayList<ArrayList<StoreCheckBox>> children;
    /**
     * Options for the spinner in row 1 of group 2, read each time that row is inflated.
     */
    private ArrayList<StoreCheckBox> gamas;
    private LayoutInflater inflater;

    /**
     * Stores references to the caller's lists, not copies, so edits made through the rows show up
     * in the lists the caller passed in.
     */
    public StoreSearchExpandableListAdapter(ArrayList<ArrayList<StoreCheckBox>> children, ArrayList<StoreCheckBox> gamas, Context context) {
        this.groups = createGroupsItemList();
        this.children = children;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.gamas = gamas;
    }

    public ArrayList<StoreCheckBox> getGamas() {
        return gamas;
    }

    /**
     * Takes effect only when the game row is next inflated. A spinner already on screen keeps the
     * adapter built over the previous list.
     */
    public void setGamas(ArrayList<StoreCheckBox> gamas) {
        this.gamas = gamas;
    }

    public ArrayList<ArrayList<StoreCheckBox>> getChildren() {
        return children;
    }

    /**
     * Replaces the data the view methods index into. Nothing is redrawn here, so the caller must
     * refresh the list itself.
     */
    public void setChildren(ArrayList<ArrayList<StoreCheckBox>> children) {
        this.children = children;
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Throws IndexOutOfBoundsException if children has fewer than groupPosition + 1 inner lists.
     */
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids repeat across groups: child 0 of every group has id 0.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

        Log.d("getGroupView", " groupPosition => " + groupPosition);

        // A fresh header is inflated on every call and the recycled view argument is discarded.
        // Each branch below therefore starts from the layout's defaults and only changes what it
        // needs.
        view = inflater.inflate(R.layout.layout_search_expandable_section_view, viewGroup, false);

        // Group 0 drops the title's centering rule and hides the add icon.
        if (groupPosition == 0) {
            TextView titleTextView = view.findViewById(R.id.title_text_view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            titleTextView.setLayoutParams(params);

            ImageView addImageView = view.findViewById(R.id.add_image_view);
            addImageView.setVisibility(View.GONE);
        } else if (groupPosition == 1) {
            TextView titleTextView = view.findViewById(R.id.title_text_view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            titleTextView.setLayoutParams(params);

            ImageView addImageView = view.findViewById(R.id.add_image_view);
            addImageView.setVisibility(View.VISIBLE);
        } else {
            // The third group has no visible header
            RelativeLayout layout = view.findViewById(R.id.rl_category);
            // Setting height to 0 on the params object the layout already holds collapses the
            // header without a setLayoutParams call. Every position above 1 takes this branch.
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.height = 0;

            ImageView addImageView = view.findViewById(R.id.add_image_view);
            addImageView.setVisibility(View.GONE);
        }

        // The title is set for every group, including the collapsed one.
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        String name = groups.get(groupPosition);
        titleTextView.setText(name);

        return view;

    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        Log.d("getChildView", " groupPosition => " + groupPosition + " childPosition => " + childPosition);

        // The parent is cast so the callbacks below can reach its item-click listener. The adapter
        // must only be attached to an ExpandableListView, or this cast throws.
        final ExpandableListView listView = (ExpandableListView)viewGroup;

        // Groups 0 and 1 share the check-box row layout.
        if (groupPosition == 0 || groupPosition == 1) {
            view = inflater.inflate(R.layout.layout_search_expandable_child_select_view, viewGroup, false);

            TextView titleTextView = view.findViewById(R.id.title_text_view);
            String name = children.get(groupPosition).get(childPosition).getName();
            titleTextView.setText(name);

            // The caller's own object is captured, so the click listener edits the same instance
            // that later rebuilds read.
            final StoreCheckBox entity = children.get(groupPosition).get(childPosition);
            final ImageView checkbox = view.findViewById(R.id.check_box_image_view);
            final RelativeLayout checkboxBack = view.findViewById(R.id.check_box_background);
            // The initial look comes from the model, because a new view is inflated on every call.
            if (entity.isSelected()) {
                checkbox.setVisibility(View.VISIBLE);
                checkboxBack.setBackgroundResource(R.drawable.search_check_bg_show);
            } else {
                checkbox.setVisibility(View.GONE);
                checkboxBack.setBackgroundResource(R.drawable.search_check_bg_none);
            }
            checkboxBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model is flipped first and the view repainted from it, since nothing
                    // triggers a rebuild. For example, an unselected row becomes selected, shows
                    // the tick and gets the show background.
                    entity.setSelected(!entity.isSelected());
                    if (entity.isSelected()) {
                        checkbox.setVisibility(View.VISIBLE);
                        checkboxBack.setBackgroundResource(R.drawable.search_check_bg_show);
                    } else {
                        checkbox.setVisibility(View.GONE);
                        checkboxBack.setBackgroundResource(R.drawable.search_check_bg_none);
                    }

                    // Reports the change with groupPosition as position and the group id as id, so
                    // the host learns which group changed and must scan that group's list for the
                    // child. An OnItemClickListener must be set on the list, because its return
                    // value is used without a null check.
                    listView.getOnItemClickListener().onItemClick(listView, v, groupPosition, getGroupId(groupPosition));
                    Log.d("OnClickListener", " groupPosition => " + groupPosition + " childPosition => " + childPosition + " 選択状態 " + entity.isSelected());

                }
            });
        } else {
            // Group 2 picks its row layout by child position: 0 is the region spinner, 1 the game
            // spinner and 2 the free-word field.
            if (childPosition == 0) {
                view = inflater.inflate(R.layout.layout_search_expandable_child_pref_view, viewGroup, false);

                final StoreCheckBox entity = children.get(groupPosition).get(childPosition);

                final Spinner spinner = view.findViewById(R.id.pref_spinner);
                // Two separate region lists are built, one for each list argument of the adapter.
                spinner.setAdapter(new SpinnerArrayAdapter(context, android.R.layout.simple_spinner_item, createPrefItemList(), createPrefItemList()));
                // The stored id is used as the spinner position. Region ids run 0 to 52 in list
                // order, so a stored id of 15 selects position 15.
                spinner.setSelection(entity.getId());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Android also calls this once the spinner lays out its initial selection, so
                    // the host is notified even without a tap.
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // Restyle the text shown in the closed spinner
                        LinearLayout linearLayout = (LinearLayout)adapterView.getChildAt(0);
                        RelativeLayout relativeLayout = (RelativeLayout) linearLayout.getChildAt(0);
                        TextView textView = (TextView)relativeLayout.getChildAt(0);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                        textView.setTypeface(Typeface.DEFAULT);

                        Spinner spinner = (Spinner)adapterView;
                        SpinnerArrayAdapter adapter = (SpinnerArrayAdapter) spinner.getAdapter();
                        StoreCheckBox item = (StoreCheckBox)adapter.getItem(position);
                        // Copies id and name into the caller's entity, so the next rebuild
                        // restores this choice through setSelection.
                        entity.setId(item.getId());
                        entity.setName(item.getName());

                        listView.getOnItemClickListener().onItemClick(listView, view, groupPosition, getGroupId(groupPosition));
                    }
                    // Still reports the group, passing the spinner itself as the view argument.
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        listView.getOnItemClickListener().onItemClick(listView, adapterView, groupPosition, getGroupId(groupPosition));
                    }
                });

                // The search button only reports the group, because the chosen values are already
                // in entity.
                RelativeLayout layout = view.findViewById(R.id.rl_pref_search_button);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listView.getOnItemClickListener().onItemClick(listView, v, groupPosition, getGroupId(groupPosition));
                    }
                });
            } else if (childPosition == 1) {
                view = inflater.inflate(R.layout.layout_search_expandable_child_onlinegame_view, viewGroup, false);

                final StoreCheckBox entity = children.get(groupPosition).get(childPosition);

                final Spinner spinner = view.findViewById(R.id.online_game_spinner);
                // The same gamas list is passed for both list arguments. setSelection treats the
                // entity's id as a position within gamas, so a stored id must fall within its
                // size.
                spinner.setAdapter(new SpinnerArrayAdapter(context, android.R.layout.simple_spinner_item, gamas, gamas));
                // Restores the previously chosen game, the same way the region row does.
                spinner.setSelection(entity.getId());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Same restyling and write-back as the region spinner, applied to the game
                    // row.
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // Restyle the text shown in the closed spinner
                        LinearLayout linearLayout = (LinearLayout)adapterView.getChildAt(0);
                        RelativeLayout relativeLayout = (RelativeLayout) linearLayout.getChildAt(0);
                        TextView textView = (TextView)relativeLayout.getChildAt(0);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                        textView.setTypeface(Typeface.DEFAULT);

                        Spinner spinner = (Spinner)adapterView;
                        SpinnerArrayAdapter adapter = (SpinnerArrayAdapter) spinner.getAdapter();
                        StoreCheckBox item = (StoreCheckBox)adapter.getItem(position);
                        entity.setId(item.getId());
                        entity.setName(item.getName());

                        listView.getOnItemClickListener().onItemClick(listView, view, groupPosition, getGroupId(groupPosition));
                    }
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        listView.getOnItemClickListener().onItemClick(listView, adapterView, groupPosition, getGroupId(groupPosition));
                    }
                });

                // Like the region row, the button only reports the group.
                RelativeLayout layout = view.findViewById(R.id.rl_online_search_button);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listView.getOnItemClickListener().onItemClick(listView, v, groupPosition, getGroupId(groupPosition));
                    }
                });
            } else if (childPosition == 2) {
                view = inflater.inflate(R.layout.layout_search_expandable_child_freeword_view, viewGroup, false);

                final StoreCheckBox entity = children.get(groupPosition).get(childPosition);
                EditText editText = view.findViewById(R.id.free_word_edit_text);
                // The text is seeded before the watcher is attached, so seeding does not write
                // back into entity.
                editText.setText(entity.getName());
                editText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each change stores the full current text as the entity's name, which is
                        // where the host reads the free word.
                        entity.setName(s.toString());
                    }
                    public void afterTextChanged(Editable s) {}
                });

                // Pressing search reports group 2. The typed text is already in entity by then.
                RelativeLayout layout = view.findViewById(R.id.rl_freeword_search_button);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listView.getOnItemClickListener().onItemClick(listView, v, groupPosition, getGroupId(groupPosition));
                    }
                });
            }
        }

        return view;
    }

    /**
     * Every row reports as selectable.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Three titles in a fixed order that matches the position branches in getGroupView and
     * getChildView. The third has no text because its header is collapsed to zero height.
     */
    private ArrayList<String> createGroupsItemList() {
        ArrayList<String> list = new ArrayList<>();
        list.add("都道府県・設備で検索");
        list.add("その他の設備を検索");
        list.add("");
        return list;
    }

    /**
     * Regions, each followed by its prefectures, with ids equal to their list index from 0 to 52.
     * getChildView relies on this when it passes a stored id to setSelection. Adding or reordering
     * entries without renumbering would make restored selections point at the wrong item.
     */
    private ArrayList<StoreCheckBox> createPrefItemList() {
        ArrayList<StoreCheckBox> list = new ArrayList<>();
        list.add(new StoreCheckBox("全国", 0));
        list.add(new StoreCheckBox("北海道・東北", 1));
        list.add(new StoreCheckBox("北海道", 2));
        list.add(new StoreCheckBox("青森県", 3));
        list.add(new StoreCheckBox("岩手県", 4));
        list.add(new StoreCheckBox("宮城県", 5));
        list.add(new StoreCheckBox("秋田県", 6));
        list.add(new StoreCheckBox("山形県", 7));
        list.add(new StoreCheckBox("福島県", 8));
        list.add(new StoreCheckBox("関東", 9));
        list.add(new StoreCheckBox("茨城県", 10));
        list.add(new StoreCheckBox("栃木県", 11));
        list.add(new StoreCheckBox("群馬県", 12));
        list.add(new StoreCheckBox("埼玉県", 13));
        list.add(new StoreCheckBox("千葉県", 14));
        list.add(new StoreCheckBox("東京都", 15));
        list.add(new StoreCheckBox("神奈川県", 16));
        list.add(new StoreCheckBox("中部", 17));
        list.add(new StoreCheckBox("新潟県", 18));
        list.add(new StoreCheckBox("富山県", 19));
        list.add(new StoreCheckBox("石川県", 20));
        list.add(new StoreCheckBox("福井県", 21));
        list.add(new StoreCheckBox("山梨県", 22));
        list.add(new StoreCheckBox("長野県", 23));
        list.add(new StoreCheckBox("岐阜県", 24));
        list.add(new StoreCheckBox("静岡県", 25));
        list.add(new StoreCheckBox("愛知県", 26));
        list.add(new StoreCheckBox("三重県", 27));
        list.add(new StoreCheckBox("近畿", 28));
        list.add(new StoreCheckBox("滋賀県", 29));
        list.add(new StoreCheckBox("京都府", 30));
        list.add(new StoreCheckBox("大阪府", 31));
        list.add(new StoreCheckBox("兵庫県", 32));
        list.add(new StoreCheckBox("奈良県", 33));
        list.add(new StoreCheckBox("和歌山県", 34));
        list.add(new StoreCheckBox("中国・四国", 35));
        list.add(new StoreCheckBox("鳥取県", 36));
        list.add(new StoreCheckBox("島根県", 37));
        list.add(new StoreCheckBox("岡山県", 38));
        list.add(new StoreCheckBox("広島県", 39));
        list.add(new StoreCheckBox("山口県", 40));
        list.add(new StoreCheckBox("香川県", 41));
        list.add(new StoreCheckBox("愛媛県", 42));
        list.add(new StoreCheckBox("高知県", 43));
        list.add(new StoreCheckBox("九州・沖縄", 44));
        list.add(new StoreCheckBox("福岡県", 45));
        list.add(new StoreCheckBox("佐賀県", 46));
        list.add(new StoreCheckBox("長崎県", 47));
        list.add(new StoreCheckBox("熊本県", 48));
        list.add(new StoreCheckBox("大分県", 49));
        list.add(new StoreCheckBox("宮崎県", 50));
        list.add(new StoreCheckBox("鹿児島県", 51));
        list.add(new StoreCheckBox("沖縄県", 52));
        return list;
    }

}
