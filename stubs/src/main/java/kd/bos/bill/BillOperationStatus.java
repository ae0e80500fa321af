// Stand-in for the host platform's status a bill opens in; its value follows the bill's own status (a submitted bill 4).
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW, AUDIT, SUBMIT;

	public int getValue() {
		return ordinal();
	}
}
