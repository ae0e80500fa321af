// Stand-in for the integration platform's Web API constants; none is used here.
package kd.isc.iscb.platform.core.api.webapi;

public interface Const {
}
