// Stand-in for the host platform's operation: the source of a form's operation events, named by its key.
package kd.bos.form.operate;

import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;

public class AbstractOperate {
	private String operateKey;
	private String entityId;

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/** The operation of that type ("save", "submit", ..., "donothing"); Donothing for a type it doesn't know. */
	public static AbstractOperate create(String type, String operateKey) {
		AbstractOperate op;
		switch (type) {
		case "save":
			op = new Save();
			break;
		case "submit":
			op = new Submit();
			break;
		case "unsubmit":
			op = new UnSubmit();
			break;
		case "delete":
			op = new Delete();
			break;
		case "audit":
		case "enable":
		case "disable":
			op = new StatusConvert();
			break;
		case "modify":
			op = new Modify();
			break;
		case "refresh":
			op = new Refresh();
			break;
		case "deleteentry":
			op = new DeleteEntry();
			break;
		default:
			op = new Donothing();
		}
		op.setOperateKey(operateKey);
		return op;
	}
}
