// Stand-in for the host platform's custom control: the data sent to it.
package kd.bos.ext.form.control;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
	private Map<String, Object> data;

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	@Override
	public String describe() {
		return data == null ? null : JSON.toJSONString(data);
	}
}
