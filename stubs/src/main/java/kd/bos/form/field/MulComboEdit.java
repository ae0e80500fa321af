// Stand-in for the host platform's multi-choice combo control.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
