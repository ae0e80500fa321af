// Stand-in for the host platform's binding context of a chart's data.
package kd.bos.form;

public class BindingContext {
}
