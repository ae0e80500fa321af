/*
 * A dialog that edits a list of message recipients, each with a name, phone and email. It reads a
 * JSON array from the "data" custom parameter into the entryentity grid. When OK is pressed,
 * beforeClick checks every row and cancels the click at the first bad row, so click runs only
 * after all rows pass. click then writes the rows back as JSON in the same shape it was given,
 * returns that to the parent and closes. Editing a phone or email cell only shows a warning; the
 * value stays as typed.
 */
package kd.isc.kem.form.plugin.sub.target.msg;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.ObjectUtil;

public class KemSubTarMsgUserFormPlugin extends AbstractFormPlugin {
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
    /**
     * Exactly 11 digits starting with 13, 14, 15, 17 or 18: 13812345678 passes, while 16812345678
     * and 1381234567 (10 digits) fail.
     */
    private static final String CHINA_MOBILE_PATTERN = "^(13|14|15|17|18)\\d{9}$";
    private static final String EMAIL_PATTERN = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object objData = this.getView().getFormShowParameter().getCustomParam("data");
        // An absent or empty parameter leaves the grid with no rows.
        if (!ObjectUtil.isEmpty(objData)) {
            // Expected input looks like [{"username":"...","userphone":"...","useremail":"..."}],
            // the same shape that click produces.
            List<Map<String, String>> lstData =
                    JacksonUtil.readValue(objData.toString(), new TypeReference<List<Map<String, String>>>() {});
            DynamicObjectCollection dataEntitys = this.getModel().getEntryEntity("entryentity");
            for (Map<String, String> data : lstData) {
                DynamicObject dataEntity = dataEntitys.addNew();
                dataEntity.set("username", data.get("username"));
                dataEntity.set("userphone", data.get("userphone"));
                dataEntity.set("useremail", data.get("useremail"));
            }
            // The rows were added straight to the collection, so the model's entry cache is
            // refreshed to show them.
            this.getModel().updateEntryCache(dataEntitys);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("btnok")) {
            DynamicObjectCollection dataEntitys = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject dataEntity : dataEntitys) {
                // The row's seq value supplies the row number shown in each message.
                String number = dataEntity.getString("seq");
                boolean emptyPhone = dataEntity.getString("userphone").isEmpty();
                boolean emptyEmail = dataEntity.getString("useremail").isEmpty();
                // Each row needs at least one contact channel; a row with both phone and email
                // blank is rejected first.
                if (emptyPhone && emptyEmail) {
                    this.getView()
                        .showTipNotification(String.format(
                            ResManager.loadKDString("第%s行请输入电话号码或邮箱。",
                                "KemSubTargetMsgFormPlugin_7", ISC_KEM_FORMPLUGIN, new Object[0]),
                            number));
                    // Cancelling the before-click event stops click, so nothing is returned and
                    // the dialog stays open.
                    evt.setCancel(true);
                    return;
                }
                // A phone number is checked only when present, so a row with just a valid email
                // passes.
                if (!emptyPhone && !KemSubTarMsgUserFormPlugin.isValidChineseMobile(dataEntity.getString("userphone"))) {
                    this.getView()
                        .showTipNotification(String.format(
                            ResManager.loadKDString("第%s行电话号码格式不正确，请重新输入。",
                                "KemSubTargetMsgFormPlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]),
                            number));
                    evt.setCancel(true);
                    return;
                }
                if (!emptyEmail && !KemSubTarMsgUserFormPlugin.isValidEmail(dataEntity.getString("useremail"))) {
                    this.getView()
                        .showTipNotification(String.format(
                            ResManager.loadKDString("第%s行邮箱格式不正确，请重新输入。",
                                "KemSubTargetMsgFormPlugin_5", ISC_KEM_FORMPLUGIN, new Object[0]),
                            number));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("btnok")) {
            // Each map carries all three keys, even blank ones, so the parent always sees the full
            // shape.
            List<Map<String, String>> data = new ArrayList<>();
            DynamicObjectCollection dataEntitys = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject dataEntity : dataEntitys) {
                Map<String, String> entryData = new HashMap<>();
                entryData.put("username", dataEntity.getString("username"));
                entryData.put("userphone", dataEntity.getString("userphone"));
                entryData.put("useremail", dataEntity.getString("useremail"));
                data.add(entryData);
            }
            this.getView().returnDataToParent(JacksonUtil.writeValueAsString(data));
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("userphone")) {
            // Only the first change in the set is checked, and a failing value is not reverted;
            // the final check happens in beforeClick.
            String value = e.getChangeSet()[0].getNewValue().toString();
            if (!KemSubTarMsgUserFormPlugin.isValidChineseMobile(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("电话号码格式不正确，请重新输入。",
                    "KemSubTargetMsgFormPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]));
            }
        } else if (name.equals("useremail")) {
            String value = e.getChangeSet()[0].getNewValue().toString();
            if (!KemSubTarMsgUserFormPlugin.isValidEmail(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("邮箱格式不正确，请重新输入。",
                    "KemSubTargetMsgFormPlugin_3", ISC_KEM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * The pattern is compiled on each call, and the whole string must match, not just a part of
     * it.
     */
    public static boolean isValidChineseMobile(String phoneNumber) {
        Pattern pattern = Pattern.compile(CHINA_MOBILE_PATTERN);
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
