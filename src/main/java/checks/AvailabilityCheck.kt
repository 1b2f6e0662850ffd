/*
 * Only carries the method result that a later answer is sent to.
 */
package checks

import callbacks.MethodResult

class AvailabilityCheck(val result: MethodResult)
