package jp.garlaria.consts;

/**
 * The three modes of the memo screen. The title is what the toolbar shows, and MainActivity tells
 * the modes apart by it.
 */
public enum MemoViewType {
    NEW(0, "メモ作成"),
    READ(1, "メモ"),
    UPDATE(2, "メモ編集");

    private final int id;
    private final String title;

    MemoViewType(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
