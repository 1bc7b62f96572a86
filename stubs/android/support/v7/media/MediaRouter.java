// Stand-in for the support library's media router (android.support.v7.media), served only inside
// an AAR. It holds the routes that the network's part (a test or a try) adds with addRoute,
// tells the callbacks whose selector a route matches when routes come, go or change, and keeps
// the selected route and each route's volume. Like the library, the members that the app calls
// throw IllegalStateException off the main thread.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int UNSELECT_REASON_STOPPED = 2;

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String id;
        private final String name;
        private final Bundle extras;
        private final List<String> controlCategories;
        private final int volumeMax;
        private int volume;
        private MediaRouter router;

        /** A route as its provider publishes it; the extras carry what the provider knows of the device. */
        public RouteInfo(String id, String name, Bundle extras, List<String> controlCategories, int volume, int volumeMax) {
            this.id = id;
            this.name = name;
            this.extras = extras;
            this.controlCategories = controlCategories;
            this.volume = volume;
            this.volumeMax = volumeMax;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        public int getVolume() {
            return volume;
        }

        public int getVolumeMax() {
            return volumeMax;
        }

        /**
         * A route matches here only when it has every category of the selector, so an empty
         * selector matches all routes; the library matches when any one category is supported.
         */
        public boolean matchesSelector(MediaRouteSelector selector) {
            return controlCategories.containsAll(selector.getControlCategories());
        }

        public boolean isSelected() {
            return router != null && router.selectedRoute == this;
        }

        public void select() {
            router.selectRoute(this);
        }

        public void requestSetVolume(int volume) {
            checkCallingThread();
            this.volume = Math.max(0, Math.min(volume, volumeMax));
            router.dispatch(Event.VOLUME_CHANGED, this);
        }
    }

    private enum Event { ADDED, REMOVED, CHANGED, VOLUME_CHANGED, SELECTED, UNSELECTED }

    private static MediaRouter instance;

    private final List<Callback> callbacks = new ArrayList<>();
    private final List<MediaRouteSelector> selectors = new ArrayList<>();
    private final List<RouteInfo> routes = new ArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        checkCallingThread();
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * The flags are ignored here; in the library they control scanning and which events reach the
     * callback.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        checkCallingThread();
        removeCallback(callback);
        callbacks.add(callback);
        selectors.add(selector);
    }

    public void removeCallback(Callback callback) {
        checkCallingThread();
        int index = callbacks.indexOf(callback);
        if (index >= 0) {
            callbacks.remove(index);
            selectors.remove(index);
        }
    }

    public List<RouteInfo> getRoutes() {
        checkCallingThread();
        return new ArrayList<>(routes);
    }

    public RouteInfo getSelectedRoute() {
        checkCallingThread();
        return selectedRoute;
    }

    /**
     * A null route is accepted here, while the library throws IllegalArgumentException.
     */
    public void selectRoute(RouteInfo route) {
        checkCallingThread();
        if (selectedRoute != route) {
            unselect(UNSELECT_REASON_STOPPED);
            selectedRoute = route;
            dispatch(Event.SELECTED, route);
        }
    }

    /**
     * Afterwards no route is selected here, so getSelectedRoute gives null; the library selects
     * its default route instead.
     */
    public void unselect(int reason) {
        checkCallingThread();
        RouteInfo route = selectedRoute;
        if (route != null) {
            selectedRoute = null;
            dispatch(Event.UNSELECTED, route);
        }
    }

    /** The network's part: a device's route appears (or, with the same id, changes). */
    public void addRoute(RouteInfo route) {
        route.router = this;
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).getId().equals(route.getId())) {
                routes.set(i, route);
                dispatch(Event.CHANGED, route);
                return;
            }
        }
        routes.add(route);
        dispatch(Event.ADDED, route);
    }

    /** The network's part: a device's route goes away. */
    public void removeRoute(RouteInfo route) {
        if (routes.remove(route)) {
            if (selectedRoute == route) {
                unselect(UNSELECT_REASON_STOPPED);
            }
            dispatch(Event.REMOVED, route);
        }
    }

    private static void checkCallingThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("The media router service must only be accessed on the application's main thread.");
        }
    }

    /**
     * Callbacks run at once, inside the call that caused the event; the library posts them to the
     * main thread.
     */
    private void dispatch(Event event, RouteInfo route) {
        // A callback may add or remove callbacks, so the lists are copied first.
        List<Callback> currentCallbacks = new ArrayList<>(callbacks);
        List<MediaRouteSelector> currentSelectors = new ArrayList<>(selectors);
        for (int i = 0; i < currentCallbacks.size(); i++) {
            if (!route.matchesSelector(currentSelectors.get(i))) {
                continue;
            }
            Callback callback = currentCallbacks.get(i);
            switch (event) {
                case ADDED: callback.onRouteAdded(this, route); break;
                case REMOVED: callback.onRouteRemoved(this, route); break;
                case CHANGED: callback.onRouteChanged(this, route); break;
                case VOLUME_CHANGED: callback.onRouteVolumeChanged(this, route); break;
                case SELECTED: callback.onRouteSelected(this, route); break;
                case UNSELECTED: callback.onRouteUnselected(this, route); break;
            }
        }
    }
}
