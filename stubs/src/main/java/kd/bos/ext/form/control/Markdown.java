// Stand-in for the host platform's markdown control: the text it renders.
package kd.bos.ext.form.control;

import kd.bos.form.control.Label;

public class Markdown extends Label {
}
