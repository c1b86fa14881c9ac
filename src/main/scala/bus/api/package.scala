package bus

/**
 * The endpoint exceptions, under the names plug-ins and controllers use.
 */
package object api {
  type LoginException = bus.endpoints2.LoginException
  type AccessException = bus.endpoints2.AccessException
}
