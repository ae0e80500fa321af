package kd.isc.kem.form.util;

/**
 * One input variable of a service flow, as ServiceFlowUtil flattens it: struct members point to
 * their struct through pid, which is 0 at the top level.
 */
public class ServiceFlowParam {
	/**
	 * Members point to this id through pid, so a struct's id must not be 0 or its members would
	 * read as top level.
	 */
	private long id;
	private long pid;
	private String field;
	private String category;
	private String type;
	private String remark;
	private boolean mul;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isMul() {
		return mul;
	}

	public void setMul(boolean mul) {
		this.mul = mul;
	}
}
