/*
 * Export handler for kem_subscribe. It reports no indirect references and excludes
 * target_entry.actiontype from the exported fields.
 */
package kd.isc.kem.form.plugin.dts.handle;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandler;

/**
 * 导出时需要处理代理字段：target_entry.actiontype
 */
public class KemSubscribeExportHandler implements ExportHandler {


  @Override
  public String getEntityName() {
    return "kem_subscribe";
  }

  @Override
  public List<DynamicObject> getInDirectRefs(DynamicObject dataObject) {
    // Returns null, not an empty list, for every object.
    return null;
  }

  /**
   * 排除不导出字段
   */
  @Override
  public Set<String> getExcludedFields() {
    return Stream.of("target_entry.actiontype").collect(Collectors.toSet());
  }
}
