// Stand-in for the integration platform's connector factory type: one per connection type.
package kd.isc.iscb.platform.core.connector;

public interface ConnectionFactory {
}
