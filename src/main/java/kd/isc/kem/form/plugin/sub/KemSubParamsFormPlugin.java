/*
 * Backs a dialog where the user picks or writes a parameter value and returns it to the calling
 * form as selected variables, complex-object text or script text. When an event id is passed, the
 * data entry is filled from that event's parameters and the context entry from the fixed header
 * parameters. Row clicks on either grid and removals in the selected-items list keep one
 * page-cache map in step. That map is keyed by row id or header name plus the entry key, and its
 * values are the displayed parameter paths. On OK, rows whose keys are in the map are collected
 * and returned, and the dialog closes.
 */
package kd.isc.kem.form.plugin.sub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.isc.kem.common.constants.TargetParamFormat;
import kd.isc.kem.form.util.KemHeaderParam;
import kd.isc.kem.form.util.KemParamsBuildUtil;

/**
 * @Description 参数值选择界面插件
 */
public class KemSubParamsFormPlugin extends AbstractFormPlugin
		implements RowClickEventListener, F7SelectedListRemoveListener {


	private static final String KEY_PARAMTYPE = "paramtype";
	/**
	 * Custom param that picks the display mode in afterCreateNewData: 0 API object, 1 JSON or
	 * complex object, 2 fixed value, 4 script.
	 */
	private static final String KEY_PARAMTYPE_LAB = "lab";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DATA_ENTRY = "data_entry";
	private static final String KEY_CONTEXT_ENTRY = "context_entry";
	private static final String KEY_EVENTID = "eventid";
	private static final String KEY_F7SELECTEDLISTAP = "f7selectedlistap";
	private static final String KEY_PARANAME = "paraname";
	private static final String KEY_PARATYPE = "paratype";
	private static final String KEY_PARADESC = "paradesc";
	private static final String KEY_HD_PARANAME = "hd_paraname";
	private static final String KEY_HD_EXAMPLE = "hd_example";
	private static final String KEY_HD_PARAVALUE = "hd_paravalue";
	private static final String KEY_HD_PARATYPE = "hd_paratype";
	private static final String KEY_HD_PARADESC = "hd_paradesc";
	private static final String KEY_CODEEDIT_COM = "codeedit_com";
	private static final String KEY_CODEEDIT_SCRIPT = "codeedit_script";
	/**
	 * Page-cache key of the selection map shared by row clicks, list removals and the OK handler.
	 */
	private static final String VALUETEXTITEMSMAP = "valueTextItemsMap";
	private static final String FORM_KEM_EVENT = "kem_event";
	private static final String BTN_OK = "btnok";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{BTN_OK});

		EntryGrid dataEntry = this.getControl(KEY_DATA_ENTRY);
		EntryGrid contextEntry = this.getControl(KEY_CONTEXT_ENTRY);
		// Both grids report to entryRowClick, which tells them apart by entry key.
		dataEntry.addRowClickListener(this);
		contextEntry.addRowClickListener(this);

		//参数选择后分页按钮Event bind
		F7SelectedList f7SelectedList  = this.getControl(KEY_F7SELECTEDLISTAP);
		// RemoveClick treats a null event param as remove-all and any other param as one item's
		// key.
		f7SelectedList.addF7SelectedListRemoveListener(this);
		f7SelectedList.addF7SelectedListRemoveAllListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object type = showParameter.getCustomParam(KEY_PARAMTYPE_LAB);
		if(type != null){
			//固定值
			if((Integer) type == 2){
				this.getModel().setValue(KEY_PARAMTYPE,Integer.valueOf(2));
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
			}
			//json或复杂对象
			else if((Integer) type == 1){
				this.getModel().setValue(KEY_PARAMTYPE,Integer.valueOf(1));
				this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap","sub_rule"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"radiofield1","target_api","sf"});
			}
			// API对象
			else if((Integer) type == 0){
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "sub_rule","sf"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"target_api"});
				Map<String,Object> ismul = new HashMap<>();
				ismul.put("ismul",Boolean.FALSE);
				// ismul is set to false in both grids' metadata for API-object mode; script mode
				// below does the same.
				this.getView().updateControlMetadata("data_entry",ismul);
				this.getView().updateControlMetadata("context_entry",ismul);
			}
			//脚本
			else if((Integer) type == 4){
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "sub_rule","target_api"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"sf"});
				Map<String,Object> ismul = new HashMap<>();
				ismul.put("ismul",Boolean.FALSE);
				this.getView().updateControlMetadata("data_entry",ismul);
				this.getView().updateControlMetadata("context_entry",ismul);
			}
			// Entries are loaded only when lab is present, so without it both grids stay empty.
			buildParamsData();
		}

		//参数回显，界面填入选择项
		Object paramValue = showParameter.getCustomParam("paravalue");
		if (null != paramValue){
			// A value passed in by the caller is put back on the form by KemParamsBuildUtil.
			KemParamsBuildUtil.buildParamValue(String.valueOf(paramValue),this.getView());
		}

		//查看状态无法保存
		if (showParameter.getCustomParam(KEY_TYPE).toString().equals("1")){
			this.getView().setEnable(Boolean.FALSE, new String[]{"flexpanelap","btnok"});
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		//确定按钮点击事件
		if(control.getKey().equals(BTN_OK)){
			// This paramtype comes from the show parameters, apart from the model field of the
			// same name checked below; 0 means single choice.
			Integer type = (Integer)this.getView().getFormShowParameter().getCustomParam(KEY_PARAMTYPE);
			//选择变量类型
			if(this.getModel().getValue(KEY_PARAMTYPE).equals("2")){
				List<Map<String,Object>> selectDatas = new ArrayList<>();
				//返回数据参数
				returnToParentDataByKey(KEY_DATA_ENTRY,selectDatas);
				//返回header参数
				returnToParentDataByKey(KEY_CONTEXT_ENTRY,selectDatas);
				//单选时只返回第一个选中参数，否则返回全部选中参数
				if(type == 0){
					if(selectDatas.size() > 0){
						// Only the first collected row's displayed name is formatted and returned;
						// with nothing selected nothing is returned, but the dialog still closes.
						this.getView().returnDataToParent(TargetParamFormat.format(String.valueOf(selectDatas.get(0).get(KEY_PARANAME)),"2"));
					}
				}else{
					// Multiple choice returns the list of maps, each with paraname, paratype and
					// paradesc.
					this.getView().returnDataToParent(selectDatas);
				}
			}
			// 复杂对象
			else if(this.getModel().getValue(KEY_PARAMTYPE).equals("1")){
				CodeEdit text = this.getControl(KEY_CODEEDIT_COM);
				this.getView().returnDataToParent(TargetParamFormat.format(text.getText(),"1"));
			}
			// 脚本
			else{
				CodeEdit text = this.getControl(KEY_CODEEDIT_SCRIPT);
				this.getView().returnDataToParent(TargetParamFormat.format(text.getText(),"3"));
			}
			//数据返回，关闭界面
			this.getView().close();
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		//获取显示类型
		Object type = this.getView().getFormShowParameter().getCustomParam(KEY_PARAMTYPE);
		EntryGrid grid = (EntryGrid) evt.getSource();
		DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(grid.getEntryKey());
		int rowIndex = evt.getRow();//点击的所在行
		String entryKey = grid.getEntryKey();//所在分录
		boolean isDataEntry = entryKey.equals(KEY_DATA_ENTRY);//是否为数据层，否为上下文

		// Key and value are built from the model's current row; evt.getRow() is only used to tell
		// a row click from -1.
		int currIndex = this.getModel().getEntryCurrentRowIndex(entryKey);//目前所在行
		//单选
		if((Integer) type == 0){
			//清空其余分录的选值
			if(isDataEntry){
				EntryGrid conGrid = this.getControl(KEY_CONTEXT_ENTRY);
				// selectRows(-1) drops the other grid's selection, so only one grid holds a
				// choice.
				conGrid.selectRows(-1);
			} else{
				EntryGrid dataGrid = this.getControl(KEY_DATA_ENTRY);
				dataGrid.selectRows(-1);
			}

			if(-1 != rowIndex){
				Map<String,String> param = buildf7ParamMap(isDataEntry,entryDatas,currIndex,entryKey);
				// 单选只保留本次点击的选项，之前的选项移出已选列表
				Map<String,String> picked = getf7ListData();
				// Example: picked holds 5_data_entry and X_context_entry; clicking the row keyed
				// 5_data_entry trims it to that key, then buildF7SelectList finds it without isAll
				// and removes it, so a second click clears the choice. Clicking a new row empties
				// picked and adds the new key.
				picked.keySet().retainAll(Collections.singleton(param.get("f7Key")));
				setf7ListData(picked);
				buildF7SelectList(param );
			}
			return;
		} else {
			//点击全选按钮
			if(grid.getSelectRows().length == entryDatas.size()){
				for(int i=0;i<entryDatas.size();i++){
					Map<String,String> param = buildf7ParamMap(isDataEntry,entryDatas,i,entryKey);
					param.put("isAll","1");
					buildF7SelectList(param);
				}
			} else if(rowIndex == -1 && grid.getSelectRows().length == 0){
				for (int i = 0; i < entryDatas.size(); i++){
					Map<String,String> param = buildf7ParamMap(isDataEntry,entryDatas,i,entryKey);
					param.put("isRemove","1");
					buildF7SelectList(param);
				}
			} else {
				//正常新增选择
				for (int i = 0; i < grid.getSelectRows().length; i++){
					Map<String,String> param = buildf7ParamMap(isDataEntry,entryDatas,grid.getSelectRows()[i],entryKey);
					param.put("isAll","1");
					buildF7SelectList(param );
				}
				//取消已选中
				List<Integer> rows = Arrays.stream(grid.getSelectRows()).boxed().collect(Collectors.toList());
				List<Integer> removeRows = new ArrayList<>();
				for(int i=0; i < entryDatas.size(); i++){
					if (!rows.contains(Integer.valueOf(i))){
						removeRows.add(i);
					}
				}
				for(Integer removeRow : removeRows){
					Map<String,String> param = buildf7ParamMap(isDataEntry,entryDatas,removeRow,entryKey);
					param.put("isRemove","1");
					buildF7SelectList(param);
				}
			}
		}
	}

	@Override
	public void RemoveClick(F7SelectedListRemoveEvent evt) {
		if (null != evt.getParam()){
			String param = evt.getParam().toString();
			//单选删除分页框中元素，同时删除选项的选择行
			f7ListRemoveSetting(param);
		}else {
			//全删除
			clearAllEntrySelect();
		}
	}

	/**
	 * f7Key is the row id for data rows or hd_paraname for header rows, plus "_" and the entry
	 * key, e.g. 123_data_entry or X_context_entry; value is the displayed path from getParamName.
	 */
	private Map<String,String> buildf7ParamMap(boolean isDataEntry,DynamicObjectCollection entryDatas,int currIndex,String entryKey){
		Map<String,String> param = new HashMap<>();
		DynamicObject rowData = this.getModel().getEntryRowEntity(entryKey,currIndex);
		String value = getParamName(isDataEntry,entryDatas,currIndex);
		String f7Key = (isDataEntry ? rowData.getString("id") : rowData.getString(KEY_HD_PARANAME)) + "_" + entryKey;
		param.put("f7Key",f7Key);
		param.put("value",value);
		return param;
	}

	private void buildParamsData(){
		//根据cusparam将对应分录显示 分录data_entry ,context_entry,
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		if(null != showParameter.getCustomParam(KEY_EVENTID)){
			// eventid is cast to Long, so it must be passed as one.
			Long id = (Long) this.getView().getFormShowParameter().getCustomParam(KEY_EVENTID);
			DynamicObject evnt = BusinessDataServiceHelper.loadSingleFromCache(id, FORM_KEM_EVENT);

			// Both entries are cleared first, so calling this again does not duplicate rows.
			this.getModel().deleteEntryData(KEY_DATA_ENTRY);
			this.getModel().deleteEntryData(KEY_CONTEXT_ENTRY);
			//获取data_entry
			DynamicObjectCollection datas = evnt.getDynamicObjectCollection(KEY_DATA_ENTRY);
			DynamicObjectCollection paramDatas = this.getModel().getEntryEntity(KEY_DATA_ENTRY);
			if (!CollectionUtils.isEmpty(datas)){
				for(DynamicObject data : datas){
					DynamicObject newRow = paramDatas.addNew();
					// id and pid are copied unchanged, so splitParamName can still link each child
					// row to its parent by primary key.
					newRow.set("id",data.get("id"));
					newRow.set("pid",data.get("pid"));
					newRow.set("paranumber",data.get("paranumber"));
					newRow.set(KEY_PARANAME,data.get(KEY_PARANAME));
					newRow.set(KEY_PARATYPE,data.get(KEY_PARATYPE));
					newRow.set("ismultivalue",data.get("ismultivalue"));
					newRow.set(KEY_PARADESC,data.get(KEY_PARADESC));
					newRow.set("paralevel",data.get("paralevel"));
					newRow.set("data_example",data.get("data_example"));
				}
			}
			// 固定header参数
			for(KemHeaderParam param : KemHeaderParam.values()){
				// One context row is created per KemHeaderParam constant, in declaration order.
				int index = this.getModel().createNewEntryRow(KEY_CONTEXT_ENTRY);
				this.getModel().setValue(KEY_HD_PARANAME,param.getName(),index);
				this.getModel().setValue(KEY_HD_PARAVALUE,param.getValue(),index);
				this.getModel().setValue(KEY_HD_EXAMPLE,param.getDefaultValue(),index);
				this.getModel().setValue(KEY_HD_PARADESC,param.getDesc(),index);
				this.getModel().setValue(KEY_HD_PARATYPE,param.getType(),index);
			}
		}else{
			this.getView().setVisible(Boolean.FALSE,new String[]{"radiofield1"});
		}

	}

	/**
	 * Removes one item from the selected list: param is an f7Key, its grid is chosen by whether it
	 * contains data_entry, the matching row is unselected and the key leaves the cache map.
	 */
	private void f7ListRemoveSetting(String param ){
		Map<String,String> valueTextItemsMap = getf7ListData();
		EntryGrid entry = null;
		//判断是否为data_entry
		boolean isData = param.contains(KEY_DATA_ENTRY);
		if(isData){
			entry = this.getControl(KEY_DATA_ENTRY);
		}else{
			entry = this.getControl(KEY_CONTEXT_ENTRY);
		}
		List<Integer> rows = Arrays.stream(entry.getSelectRows()).boxed().collect(Collectors.toList());
		DynamicObject[] rowData = entry.getEntryData().getDataEntitys();
		for(int i=0 ; i<rowData.length; i++){
			// The text before "_data_entry" or "_context_entry" is the row id or header name, e.g.
			// 123_data_entry gives 123.
			String rowKey = param.split("_"+(isData ? KEY_DATA_ENTRY : KEY_CONTEXT_ENTRY))[0];
			if((isData ? rowData[i].getString("id").equals(rowKey) : rowData[i].getString(KEY_HD_PARANAME).equals(rowKey))){
				rows.remove(Integer.valueOf(i));
			}
		}
		//选项重选，取消已选项的选中
		if(rows.size() == 0){
			entry.selectRows(new int[0],0);
		}else{
			entry.selectRows(rows.stream().mapToInt(Integer::valueOf).toArray(),rows.get(0));
		}
		valueTextItemsMap.remove(param);
		setf7ListData(valueTextItemsMap);
	}

	/**
	 * With nothing cached, an empty insertion-ordered map is returned; otherwise the cached text
	 * is parsed by KemParamsBuildUtil.mapStringToMap.
	 */
	private Map<String, String> getf7ListData(){
		IPageCache pageCache = this.getView().getPageCache();
		Map<String,String> valueTextItemsMap = null;
		if (null != pageCache.get(VALUETEXTITEMSMAP)){
			//原选项列表
			String str = pageCache.get(VALUETEXTITEMSMAP);
			valueTextItemsMap = KemParamsBuildUtil.mapStringToMap(str);
		}else{
			valueTextItemsMap = new LinkedHashMap<>();
		}
		return valueTextItemsMap;
	}

	/**
	 * The map is stored as its toString text and read back through mapStringToMap, so both must
	 * agree on the format; an empty map removes the cache entry instead.
	 */
	private void setf7ListData(Map<String,String> valueTextItemsMap){
		IPageCache pageCache = this.getView().getPageCache();
		if(valueTextItemsMap.size() == 0){
			pageCache.remove(VALUETEXTITEMSMAP);
		}else{
			pageCache.put(VALUETEXTITEMSMAP,valueTextItemsMap.toString());
		}
	}

	/**
	 * Without isAll an existing key is toggled off; otherwise, unless isRemove is set, the key is
	 * put with its value. So isRemove on a missing key changes nothing, and isAll on an existing
	 * key refreshes its value. Every item in the map is then handed to the list control.
	 */
	private void buildF7SelectList(Map<String,String> param ){
		F7SelectedList f7SelectedList = this.getControl(KEY_F7SELECTEDLISTAP);
		Map<String,String> valueTextItemsMap = getf7ListData();
		//f7Key定义规则：data_entry增加内部key为数据参数id(id),context_entry增加内部key为header参数名称(paraname)
		//选项框Key
		String f7Key = param.get("f7Key");
		//已存在且非全选时取消该选项
		if (valueTextItemsMap.containsKey(f7Key) && param.get("isAll") == null){
			valueTextItemsMap.remove(f7Key);
		}else if(param.get("isRemove") == null){
			valueTextItemsMap.put(f7Key,param.get("value"));
		}
		setf7ListData(valueTextItemsMap);

		//多选放入选项列表中
		List<ValueTextItem> valueTextItems = new ArrayList<>(valueTextItemsMap.size());
		for (Map.Entry<String, String> entry : valueTextItemsMap.entrySet()) {
			ValueTextItem item = new ValueTextItem(entry.getKey(), entry.getValue());
			valueTextItems.add(item);
		}
		f7SelectedList.addItems(valueTextItems);
	}

	/**
	 * Used for remove-all: clears both grids' selections and the cached map together so they stay
	 * in step.
	 */
	private void clearAllEntrySelect(){
		EntryGrid dataEntry = this.getControl(KEY_DATA_ENTRY);
		EntryGrid contextEntry = this.getControl(KEY_CONTEXT_ENTRY);
		dataEntry.selectRows(new int[0],0);
		contextEntry.selectRows(new int[0],0);
		this.getView().getPageCache().remove(VALUETEXTITEMSMAP);
	}

	/**
	 * Appends, in row order, a map for each row whose rebuilt key is in the selection map, with
	 * paraname set to the displayed value plus paratype and paradesc.
	 */
	private void returnToParentDataByKey(String entryKey, List<Map<String,Object>> selectDatas){
		DynamicObjectCollection dataRows = this.getModel().getEntryEntity(entryKey);
		boolean isDataEntry = entryKey.equals(KEY_DATA_ENTRY);
		Map<String,String> valueTextItemsMap = getf7ListData();
		// 分页选择框key由主键组成
		for (DynamicObject dataRow : dataRows){
			StringBuilder key = new StringBuilder();
			// The key must match the format built in buildf7ParamMap, or selected rows are not
			// found.
			key.append(isDataEntry ? dataRow.getString("id") : dataRow.get(KEY_HD_PARANAME));
			key.append('_');
			key.append(entryKey);
			String value = valueTextItemsMap.get(key.toString());
			//选中数据
			if(null != value){
				Map<String,Object> data = new HashMap<>();
				data.put(KEY_PARANAME,value);
				data.put(KEY_PARATYPE,dataRow.getString(isDataEntry ? KEY_PARATYPE : KEY_HD_PARATYPE));
				if(isDataEntry){
					// The event is loaded for each selected data row and its data_entry is scanned
					// by paraname; if several match, the last description is kept.
					Long id = (Long) this.getView().getFormShowParameter().getCustomParam(KEY_EVENTID);
					DynamicObject evnt = BusinessDataServiceHelper.loadSingleFromCache(id, FORM_KEM_EVENT);
					DynamicObjectCollection datas = evnt.getDynamicObjectCollection(KEY_DATA_ENTRY);
					//从事件数据源获取参数说明
					for(DynamicObject eventParam : datas){
						if(eventParam.getString(KEY_PARANAME).equals(dataRow.getString(KEY_PARANAME))){
							data.put(KEY_PARADESC,eventParam.get(KEY_PARADESC));
						}
					}
				}else{
					data.put(KEY_PARADESC,dataRow.getString(KEY_HD_PARADESC));
				}
				selectDatas.add(data);
			}
		}
	}
	/**
	 * Rows with a null pid return their own name; other rows get their parents' names prefixed.
	 */
	private String getDataParamName(DynamicObject row){
		DynamicObjectCollection dataRows = this.getModel().getEntryEntity(KEY_DATA_ENTRY);
		if(null == row.get("pid")){
			return row.getString(KEY_PARANAME);
		}else{
			return splitParamName(row.getString(KEY_PARANAME),row,dataRows);
		}
	}

	/**
	 * Example: rows 1 "order" (pid null), 2 "items" (pid 1), 3 "price" (pid 2). For row 3 it finds
	 * row 2, giving "items.price", then recurses and finds row 1, giving "order.items.price". Row
	 * 1 matches no parent, so that path is returned.
	 */
	private String splitParamName(String paramName,DynamicObject dataRow,DynamicObjectCollection dataRows){
		for(DynamicObject parentRow : dataRows){
			if(parentRow.getPkValue().equals(dataRow.get("pid"))){
				paramName = parentRow.getString(KEY_PARANAME) + "." + paramName;
				paramName = splitParamName(paramName,parentRow,dataRows);
				break;
			}
		}
		return paramName;
	}

	/**
	 * Data rows give "$data." plus the dotted path, e.g. $data.order.items.price; header rows give
	 * their hd_paravalue as text.
	 */
	private String getParamName(boolean isDataEntry,DynamicObjectCollection entryDatas,int rowIndex){
		String paramKey = isDataEntry ? KEY_PARANAME : KEY_HD_PARAVALUE;
		return isDataEntry ? "$data." + getDataParamName(entryDatas.get(rowIndex)) :
				this.getModel().getValue(paramKey,rowIndex).toString();
	}


}
