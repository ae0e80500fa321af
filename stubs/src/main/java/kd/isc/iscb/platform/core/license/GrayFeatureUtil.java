// Stand-in for the integration platform's gray-release licences. The licence server is not here, so
// every check refuses; the apply form is a plain form (forms/isc_gray_feature_apply.json).
package kd.isc.iscb.platform.core.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.except.IscBizException;

public class GrayFeatureUtil {
	private GrayFeatureUtil() {
	}

	/** Always throws IscBizException: no feature is licensed here. */
	public static void checkLicenseState(String featureNumber) {
		throw new IscBizException(ResManager.loadKDString("灰度特性（{0}）未获得许可，请先申请。", "GrayFeatureUtil_0",
				"isc-iscb-platform-core", featureNumber));
	}

	/** Opens the apply form of the feature, modal, with the feature's number and name as custom parameters. */
	public static void showApplyFormWhenNoLicense(AbstractFormPlugin plugin, String featureNumber, String featureName,
			String applyTitle) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("isc_gray_feature_apply");
		parameter.setCaption(applyTitle);
		parameter.setCustomParam("featurenumber", featureNumber);
		parameter.setCustomParam("featurename", featureName);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		plugin.getView().showForm(parameter);
	}
}
