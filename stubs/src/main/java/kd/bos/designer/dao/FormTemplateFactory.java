// Stand-in for the host platform's designer template factory. A control map names its class under "_Type_"
// and the entity it refers to under "BaseEntityId"; a map without one stays a map.
package kd.bos.designer.dao;

import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.ParentBasedataField;
import kd.bos.metadata.filter.CustomBaseDataFilterColumnAp;

public class FormTemplateFactory {
	public static IFormTemplate createTemplate(String modelType) {
		return (map, context) -> {
			String type = (String) map.get("_Type_");
			String entity = (String) map.get("BaseEntityId");
			if ("ParentBasedataField".equals(type)) {
				return new ParentBasedataField(entity);
			}
			if (entity == null) {
				return map;
			}
			if ("MulBasedataField".equals(type)) {
				return new MulBasedataField(entity);
			}
			if ("CustomBaseDataFilterColumnAp".equals(type)) {
				return new CustomBaseDataFilterColumnAp(entity);
			}
			return (IBasedataField) () -> entity;
		};
	}
}
