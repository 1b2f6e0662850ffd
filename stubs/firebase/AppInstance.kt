// Stand-in for the Firebase app registry: one app a name.
package firebase

class AppInstance private constructor(val name: String) {
    fun persistenceKey(): String = name

    companion object {
        private val apps = HashMap<String, AppInstance>()

        fun forName(name: String): AppInstance = synchronized(apps) { apps.getOrPut(name) { AppInstance(name) } }
    }
}
