/*
 * Endpoint record holding its list of MonChannel values.
 */
package bus.mon

/**
 * Leaving out isNormalized needs named arguments, since url after it has no default.
 */
case class MonEndpoint(
	endpointType: String,
	endpointId: String,
	endpointLabel: String,
	projectName: String,
	isNormalized: Boolean = false,
	url: String,
	monChannels: Seq[MonChannel]
)
