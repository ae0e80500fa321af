// Stand-in for the host platform's Modify operation.
package kd.bos.form.operate;

public class Modify extends AbstractOperate {
}
