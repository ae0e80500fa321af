/*
 * Fills six rows of a card entry, indexed 0 to 5, each with a localized title, a localized
 * description and a picture URL. The rows are written once, when the form's new data is created.
 * The picture key passed for each card is turned into a URL by KemCardUtil before it is stored.
 */
package kd.isc.kem.form.plugin.home;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.form.plugin.home.util.KemCardUtil;

public class KemEventTypeCardPlugin extends AbstractFormPlugin
{
  private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);

    // The row index fixes each card's position, so the cards appear in the order of these calls; a
    // new card needs the next free index.
    buildCardEntry(ResManager.loadKDString("预置事件", "KemEventTypeCardPlugin_0", "isc-kem-formplugin", new Object[0]), 0, ResManager.loadKDString("系统预置的主流厂商开放事件", "KemEventTypeCardPlugin_1", "isc-kem-formplugin", new Object[0]), "evt_t_55");

    buildCardEntry(ResManager.loadKDString("自定义事件", "KemEventTypeCardPlugin_2", "isc-kem-formplugin", new Object[0]), 1, ResManager.loadKDString("通过SDK等方式生成自定义事件", "KemEventTypeCardPlugin_3", "isc-kem-formplugin", new Object[0]), "u167");

    // The "WebHook" title is a plain literal and is the same in every language; only its
    // description goes through ResManager.
    buildCardEntry("WebHook", 2, ResManager.loadKDString("自定义webhook接收数据事件", "KemEventTypeCardPlugin_4", "isc-kem-formplugin", new Object[0]), "evt_47");

    buildCardEntry(ResManager.loadKDString("MQ消息", "KemEventTypeCardPlugin_5", "isc-kem-formplugin", new Object[0]), 3, ResManager.loadKDString("将消息队列的Topic作为事件源", "KemEventTypeCardPlugin_6", "isc-kem-formplugin", new Object[0]), "evt_30");

    buildCardEntry(ResManager.loadKDString("定时任务", "KemEventTypeCardPlugin_7", "isc-kem-formplugin", new Object[0]), 4, ResManager.loadKDString("在指定时间启动触发事件", "KemEventTypeCardPlugin_8", "isc-kem-formplugin", new Object[0]), "u182");

    buildCardEntry(ResManager.loadKDString("轮询事件", "KemEventTypeCardPlugin_9", "isc-kem-formplugin", new Object[0]), 5, ResManager.loadKDString("定时拉取数据触发事件", "KemEventTypeCardPlugin_10", "isc-kem-formplugin", new Object[0]), "u187");
  }

  /**
   * Writes one card into row rowIndex: picture becomes a URL through KemCardUtil.buildPictureUrl,
   * and title and remark are stored as given. Its body matches the helper in
   * KemTargetTypeCardPlugin, so the two card layouts use the same field keys.
   */
  private void buildCardEntry(String title, int rowIndex, String remark, String picture) {
    String picpath = KemCardUtil.buildPictureUrl(picture);
    getModel().setValue("picture", picpath, rowIndex);
    getModel().setValue("card_title", title, rowIndex);
    getModel().setValue("remark", remark, rowIndex);
  }
}
