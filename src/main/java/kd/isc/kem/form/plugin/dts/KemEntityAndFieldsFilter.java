/*
 * Adds the actionconfigform field of kem_actiontype to the ignore map returned by
 * EntityAndFieldsFilter.getIgnoredMap, so synchronization skips that field. The entry is written
 * by the static block when the class is first initialized.
 */
package kd.isc.kem.form.plugin.dts;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.isc.iscb.platform.core.dts.EntityAndFieldsFilter;

public class KemEntityAndFieldsFilter {

    private KemEntityAndFieldsFilter(){
        throw new UnsupportedOperationException();
    }

    private static final Map<String, Set<String>> ignoredMap = EntityAndFieldsFilter.getIgnoredMap();

    static {
        // 同步时忽略 kem_actiontype 的 actionconfigform 字段
        ignoredMap.put("kem_actiontype", Stream.of("actionconfigform").collect(Collectors.toSet()));
    }

    /**
     * Has no body. Calling it forces class initialization, which runs the static block once.
     * KemImportExportPlugin calls it from its own static initializer.
     */
    public static void init() {}

    private static Map<String, Set<String>> getIgnoredMap() {
        return ignoredMap;
    }

    @SuppressWarnings("unused")
    private void notUse() {
        ignoredMap.clear();
    }
}
