// Stand-in for the host platform's field tree options; FormTreeBuilder honours includeBDPropPK.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class EntityFieldTreeBuildOption {
	private final List<Class<?>> invalidClassTypes = new ArrayList<>();
	private boolean includeAllMasterProps;
	private boolean includeBDPropPK;
	private boolean specialTreatmentMulBDProp;
	private boolean testIncludeFiledNumber;

	public void addInvalidClassTypes(Class<?> type) {
		invalidClassTypes.add(type);
	}

	public void setIncludeAllMasterProps(boolean includeAllMasterProps) {
		this.includeAllMasterProps = includeAllMasterProps;
	}

	public void setIncludeBDPropPK(boolean includeBDPropPK) {
		this.includeBDPropPK = includeBDPropPK;
	}

	public boolean isIncludeBDPropPK() {
		return includeBDPropPK;
	}

	public void setSpecialTreatmentMulBDProp(boolean specialTreatmentMulBDProp) {
		this.specialTreatmentMulBDProp = specialTreatmentMulBDProp;
	}

	public void setTestIncludeFiledNumber(boolean testIncludeFiledNumber) {
		this.testIncludeFiledNumber = testIncludeFiledNumber;
	}
}
