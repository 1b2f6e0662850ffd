// Stand-in for Play services' location settings answer.
package status

class StatusFlags(val firstEnabled: Boolean, val secondEnabled: Boolean)

class StatusResponse(val flags: StatusFlags?)

class StatusResult(val response: StatusResponse)
