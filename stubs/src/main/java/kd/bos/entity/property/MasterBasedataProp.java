// Stand-in for the host platform's master-data reference field property.
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
}
