// Stand-in for the host platform's operation options (none are read here).
package kd.bos.dataentity;

public class OperateOption {
	public static OperateOption create() {
		return new OperateOption();
	}
}
