// Stand-in for the host platform's designer field that shows a property of a referenced object.
package kd.bos.metadata.entity.businessfield;

public class BasedataPropField {
}
