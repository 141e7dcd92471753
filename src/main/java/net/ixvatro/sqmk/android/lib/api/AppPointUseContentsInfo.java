/*
 * One right to buy, sent by AppPointUse as a set of four numbered parameters.
 */
package net.ixvatro.sqmk.android.lib.api;

// ポイントで購入する利用権 1件
public class AppPointUseContentsInfo {
    public String groupId;
    public String id;
    public int count;
    public boolean autoFlag;    // 次回から自動でポイントを消費する
}
