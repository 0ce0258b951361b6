/*
 * Callback through which an implementer receives a new tab message count.
 */
package cn.bratatro.common.activity;

public interface IMessageNOUpdater {
    /*主界面更新消息数的接口*/
    public void updateTabMessageNO(int messageNO);
}
