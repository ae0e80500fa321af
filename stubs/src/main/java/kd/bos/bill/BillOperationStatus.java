// Stand-in for the host platform's status a bill opens in; its value follows the bill's own status.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

	public int getValue() {
		return ordinal();
	}
}
