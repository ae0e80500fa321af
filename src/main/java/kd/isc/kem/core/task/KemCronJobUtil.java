package kd.isc.kem.core.task;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

import kd.isc.kem.common.exception.KemException;

/**
 * Cron expressions (Quartz syntax) of timed subscriptions.
 */
public final class KemCronJobUtil {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	private KemCronJobUtil() {
	}

	/**
	 * The expression firing every period units, starting at the unit's first point (minute 0,
	 * hour 0, day 1, January). An empty text when the unit or the period is not set, so that the
	 * save asks for the period.
	 */
	public static String getCronExpression(KemCronDateType unit, int period) {
		// A zero or negative period gives no expression, since one like "0 0/0 * * * ?" would be
		// rejected.
		if (unit == null || period <= 0) {
			return "";
		}
		switch (unit) {
			case MINUTE:
				// For example, period 15 gives "0 0/15 * * * ?", firing at minutes 0, 15, 30 and
				// 45 of each hour.
				return "0 0/" + period + " * * * ?";
			case HOUR:
				return "0 0 0/" + period + " * * ?";
			case DAY:
				return "0 0 0 1/" + period + " * ?";
			default:
				// MONTH lands here. For example, period 3 gives "0 0 0 1 1/3 ?": midnight on the
				// 1st of January, April, July and October.
				return "0 0 0 1 1/" + period + " ?";
		}
	}

	/** The next time the expression fires; KemException when it is invalid or never fires. */
	public static Date getNextScheduleTime(String cron) {
		Date next;
		try {
			next = new CronExpression(cron).getNextValidTimeAfter(new Date());
		} catch (ParseException | RuntimeException e) {
			throw new KemException(e, ISC_KEM_FORMPLUGIN, "Cron表达式无效：{0}（{1}）", cron, e.getMessage());
		}
		// Quartz returns null when no fire time lies after now.
		if (next == null) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "Cron表达式没有下次执行时间：{0}", cron);
		}
		return next;
	}
}
