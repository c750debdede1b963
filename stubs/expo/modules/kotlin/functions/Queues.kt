// Stand-in for the Expo module runtime (a host program, not served for the JVM): the queues an
// AsyncFunction may run on.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
