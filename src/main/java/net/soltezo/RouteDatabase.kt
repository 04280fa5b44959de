/*
 * Records failed OkHttp routes in a set guarded by the instance lock, so any thread can add, query
 * or remove a route.
 */
package net.soltezo

import okhttp3.Route
import java.util.LinkedHashSet

class RouteDatabase {
    private val failedRoutes: MutableSet<Route> = LinkedHashSet()

    @Synchronized
    fun removeRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun containsRoute(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
