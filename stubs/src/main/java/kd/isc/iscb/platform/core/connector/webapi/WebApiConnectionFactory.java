// Stand-in for the integration platform's Web API connector factory: marks Web API connection types.
package kd.isc.iscb.platform.core.connector.webapi;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;

public class WebApiConnectionFactory implements ConnectionFactory {
}
