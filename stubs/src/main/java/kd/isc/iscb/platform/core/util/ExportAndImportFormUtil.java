// Stand-in for the integration platform's data transfer: export writes objects with their entries to a
// JSON file (or a zip holding it); import reads such a file back through the registered handlers.
package kd.isc.iscb.platform.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.EntityAndFieldsFilter;
import kd.isc.iscb.platform.core.dts.handler.AfterSaveHandler;
import kd.isc.iscb.platform.core.dts.handler.PostHandler;
import kd.isc.iscb.platform.core.dts.handler.PostHandlerFactory;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandler;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The file is a JSON array of {"entity": formId, "data": {field: value}}: a reference is written as
 * its id, an entry (or multi-reference) as a list of rows. The entity's ignored fields
 * (EntityAndFieldsFilter) are left out. Each record a written reference points to is written once,
 * before the records pointing to it, marked "ref": true, except those of its ExportHandler's
 * excluded fields, which keep only their id.
 */
public class ExportAndImportFormUtil {
	private static final String PROJECT = "isc-iscb-platform-core";

	private ExportAndImportFormUtil() {
	}

	/** Writes the objects to a JSON file and shows its path. */
	public static void export(IFormView view, DynamicObject[] objects) {
		export(view, objects, false);
	}

	/** Writes the objects to a JSON file, or a zip holding it, in the temp directory and shows its path. */
	public static void export(IFormView view, DynamicObject[] objects, boolean zip) {
		String entity = objects.length == 0 ? "export" : objects[0].getDataEntityType().getName();
		List<Map<String, Object>> items = new ArrayList<>();
		Set<String> written = new HashSet<>();
		for (DynamicObject obj : objects) {
			addItem(items, obj, false, written);
		}
		byte[] json = JSON.toJSONString(items, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8);
		try {
			Path file = Files.createTempFile(entity + "_", zip ? ".zip" : ".json");
			if (zip) {
				try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
					out.putNextEntry(new ZipEntry(entity + ".json"));
					out.write(json);
					out.closeEntry();
				}
			} else {
				Files.write(file, json);
			}
			view.showSuccessNotification(ResManager.loadKDString("已导出到：{0}", "ExportAndImportFormUtil_0", PROJECT, file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void addItem(List<Map<String, Object>> items, DynamicObject obj, boolean ref, Set<String> written) {
		String entity = obj.getDataEntityType().getName();
		Set<String> skip = EntityAndFieldsFilter.getIgnoredMap().getOrDefault(entity, Set.of());
		Set<String> unfollowed = new HashSet<>(skip);
		ExportHandler handler = PostHandlerFactory.newHandler(PostHandlerFactory.getExportHandlers(), entity, ExportHandler.class);
		if (handler != null) {
			unfollowed.addAll(handler.getExcludedFields());
			List<DynamicObject> refs = handler.getInDirectRefs(obj);
			if (refs != null) {
				refs.forEach(r -> addItem(items, r, ref, written));
			}
		}
		addRefs(items, obj, unfollowed, "", written);
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("entity", entity);
		if (ref) {
			item.put("ref", true);
		}
		item.put("data", toMap(obj, skip, ""));
		items.add(item);
	}

	/** Adds the records the object's written references point to, each once, with theirs before them. */
	private static void addRefs(List<Map<String, Object>> items, DynamicObject obj, Set<String> skip, String prefix, Set<String> written) {
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			if (skip.contains(prefix + p.getName())) {
				continue;
			}
			Object value = obj.get(p.getName());
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					addRefs(items, row, skip, prefix + p.getName() + ".", written);
				}
			} else if (p instanceof BasedataProp && value instanceof DynamicObject) {
				String entity = ((BasedataProp) p).getBaseEntityId();
				Object id = ((DynamicObject) value).getPkValue();
				if (EntityMetadataCache.exists(entity) && written.add(entity + ":" + id)) {
					DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, entity);
					if (stored != null) {
						addItem(items, stored, true, written);
					}
				}
			}
		}
	}

	private static Map<String, Object> toMap(DynamicObject obj, Set<String> skip, String prefix) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			if (skip.contains(prefix + p.getName())) {
				continue;
			}
			Object value = obj.get(p.getName());
			if (value instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(toMap(row, skip, prefix + p.getName() + "."));
				}
				value = rows;
			} else if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).getPkValue();
			}
			map.put(p.getName(), value);
		}
		return map;
	}

	/**
	 * Imports an export file of the entity. A referenced record ("ref") goes over the stored one of
	 * its entity and number (or is added), and is saved; the references to it then point to the stored
	 * one. Each other object goes over the stored one of its id (fields
	 * not in the file, and ignored fields, keep their stored values, in entry rows of the same id
	 * too; rows not in the file go), then
	 * the entity's PostHandler runs, the object is saved and its AfterSaveHandler runs. Returns
	 * the number of these other objects saved.
	 */
	public static int importFile(String entity, Path file) {
		JSONArray items = JSON.parseArray(read(file));
		if (items.stream().noneMatch(item -> entity.equals(((JSONObject) item).getString("entity")) && !((JSONObject) item).getBooleanValue("ref"))) {
			throw new IscBizException(ResManager.loadKDString("文件中没有（{0}）的数据。", "ExportAndImportFormUtil_1", PROJECT, entity));
		}
		Map<String, Object> ids = new HashMap<>();
		int count = 0;
		for (Object o : items) {
			String itemEntity = ((JSONObject) o).getString("entity");
			JSONObject data = ((JSONObject) o).getJSONObject("data");
			Object id = data.get("id");
			boolean ref = ((JSONObject) o).getBooleanValue("ref");
			DynamicObject obj = ref ? storedRef(itemEntity, data) : BusinessDataServiceHelper.loadSingle(id, itemEntity);
			if (obj == null) {
				obj = BusinessDataServiceHelper.newDynamicObject(itemEntity);
			} else if (ref) {
				data.put("id", obj.getPkValue());
			}
			fill(obj, data, EntityAndFieldsFilter.getIgnoredMap().getOrDefault(itemEntity, Set.of()), "", ids);
			if (ref) {
				SaveServiceHelper.save(new DynamicObject[] { obj });
				ids.put(itemEntity + ":" + id, obj.getPkValue());
				continue;
			}
			count++;
			PostHandler post = PostHandlerFactory.newHandler(PostHandlerFactory.getHandlers(), itemEntity, PostHandler.class);
			if (post != null) {
				post.handle(obj);
			}
			SaveServiceHelper.save(new DynamicObject[] { obj });
			AfterSaveHandler after = PostHandlerFactory.newHandler(PostHandlerFactory.getAfterSaveHandlers(), itemEntity,
					AfterSaveHandler.class);
			if (after != null) {
				after.handle(obj);
			}
		}
		return count;
	}

	/** The stored record of the entity with the number in the data (with its id, when the entity has no number), or null. */
	private static DynamicObject storedRef(String entity, Map<String, Object> data) {
		if (EntityMetadataCache.getDataEntityType(entity).getProperty("number") == null) {
			return BusinessDataServiceHelper.loadSingle(data.get("id"), entity);
		}
		return BusinessDataServiceHelper.loadSingle(entity, new QFilter("number", "=", data.get("number")).toArray());
	}

	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject obj, Map<String, Object> data, Set<String> skip, String prefix, Map<String, Object> ids) {
		for (Map.Entry<String, Object> field : data.entrySet()) {
			if (skip.contains(prefix + field.getKey())) {
				continue;
			}
			if (field.getValue() instanceof List) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
				Map<String, DynamicObject> stored = new HashMap<>();
				rows.forEach(row -> stored.put(String.valueOf(row.getPkValue()), row));
				rows.clear();
				for (Object o : (List<Object>) field.getValue()) {
					Map<String, Object> row = (Map<String, Object>) o;
					DynamicObject target = stored.get(String.valueOf(row.get("id")));
					if (target != null) {
						rows.add(target);
					} else {
						target = rows.addNew();
					}
					fill(target, row, skip, prefix + field.getKey() + ".", ids);
				}
			} else if (obj.getDataEntityType().getProperty(field.getKey()) instanceof BasedataProp) {
				String refEntity = ((BasedataProp) obj.getDataEntityType().getProperty(field.getKey())).getBaseEntityId();
				obj.set(field.getKey(), ids.getOrDefault(refEntity + ":" + field.getValue(), field.getValue()));
			} else {
				obj.set(field.getKey(), field.getValue());
			}
		}
	}

	private static String read(Path file) {
		try {
			if (!file.toString().endsWith(".zip")) {
				return Files.readString(file);
			}
			try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file))) {
				if (in.getNextEntry() == null) {
					throw new IscBizException(ResManager.loadKDString("压缩文件（{0}）是空的。", "ExportAndImportFormUtil_2", PROJECT, file));
				}
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IscBizException(ResManager.loadKDString("无法读取文件（{0}）。", "ExportAndImportFormUtil_3", PROJECT, file));
		}
	}
}
