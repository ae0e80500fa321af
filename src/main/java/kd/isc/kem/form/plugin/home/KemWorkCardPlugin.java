/*
 * Makes a home work card whose panels and labels open list forms in a new main tab. Click
 * listeners are registered on twenty control keys, and click maps each group of three keys (a
 * panel plus two labels) to one list form id. On new data, four picture fields get their images
 * and four containers get a shared background image.
 */
package kd.isc.kem.form.plugin.home;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.isc.kem.form.plugin.home.util.KemCardUtil;

public class KemWorkCardPlugin extends AbstractFormPlugin
{
  public void registerListener(EventObject e)
  {
    super.registerListener(e);

    // A key added here also needs a branch in click, and a key handled in click does nothing
    // unless it is listed here.
    addClickListeners(new String[] { "flex_1", "isc_connection_type", 
      "isc_connection_type_v", 
      "isc_database_link_common", 
      "flexpanelap71", 
      "isc_database_link_common_v", 
      "isc_data_source", 
      "isc_data_source_v", 
      "flexpanelap72", 
      "flexpanelap73", 
      "kem_event", 
      "kem_event_v", 
      "kem_subscribe", 
      "kem_subscribe_v", 
      "flexpanelap74", 
      "kem_log_v", 
      "kem_log", 
      "flexpanelap75", 
      "kem_nodelog", 
      "kem_nodelog_v", 
      "flexpanelap713" });

  }

  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);

    // Only indexes 1 to 4 are filled, so the form needs fields picture1 to picture4 and containers
    // pic_bk1 to pic_bk4.
    for (int i = 1; i <= 4; i++)
      buildPicData(i);
  }

  public void click(EventObject evt)
  {
    super.click(evt);

    // Keys outside the seven groups below fall through with no action.
    Control control = (Control)evt.getSource();
    String key = control.getKey();
    if ((key.equals("flex_1")) || (key.equals("isc_connection_type")) || (key.equals("isc_connection_type_v")))
    {
      listFormOpener("isc_connection_type");
    }
    else if ((key.equals("flexpanelap71")) || (key.equals("isc_database_link_common")) || (key.equals("isc_database_link_common_v")))
    {
      listFormOpener("isc_database_link_common");
    }
    else if ((key.equals("flexpanelap72")) || (key.equals("isc_data_source")) || (key.equals("isc_data_source_v")))
    {
      listFormOpener("isc_data_source");
    }
    else if ((key.equals("flexpanelap73")) || (key.equals("kem_event")) || (key.equals("kem_event_v")))
    {
      listFormOpener("kem_event");
    }
    else if ((key.equals("flexpanelap74")) || (key.equals("kem_subscribe")) || (key.equals("kem_subscribe_v")))
    {
      listFormOpener("kem_subscribe");
    }
    else if ((key.equals("flexpanelap75")) || (key.equals("kem_log")) || (key.equals("kem_log_v")))
    {
      listFormOpener("kem_log");
    }
    else if ((key.equals("flexpanelap713")) || (key.equals("kem_nodelog")) || (key.equals("kem_nodelog_v")))
    {
      listFormOpener("kem_nodelog");
    }
  }

  private void buildPicData(int pic)
  {
    // For pic 2 this reads picture key "home_2" into field "picture2" and sets container
    // "pic_bk2"; every container gets the same "home_bk1" background.
    String picture = KemCardUtil.buildPictureUrl("home_" + pic);
    String background = KemCardUtil.buildPictureUrl("home_bk1");

    getModel().setValue("picture" + pic, picture);

    Container container = getControl("pic_bk" + pic);
    container.setBackgroundImg(background);
  }

  /**
   * Opens the list of formId as a new main tab. The page id is this view's page id plus formId, so
   * each form keeps the same page id every time it is opened from this view.
   */
  private void listFormOpener(String formId) {
    ListShowParameter showParameter = new ListShowParameter();
    showParameter.setBillFormId(formId);
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    showParameter.setPageId(getView().getPageId() + formId);
    getView().showForm(showParameter);
  }
}
