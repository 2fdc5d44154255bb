/*
 * Robolectric tests of MapsActivity, which is started from a card's location button, marks a place
 * on a Google map and returns it inside the card. The map view is laid out at 1000 by 1000 pixels,
 * so touches at 500,500 land at its centre. deviceAt grants the location permission and sets a GPS
 * fix as the provider's last known location. A marked place reaches the list only after the map
 * screen returns to the card screen and the card screen returns to the main screen.
 */
package com.evlarix.v05

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private fun openMap(main: MainActivity, title: String): Pair<Started<CardActivity>, Started<MapsActivity>> {
        val card = main.openCard(title)
        card.activity.bottomBar(R.id.mi_card_location)
        return card to card.activity.started(MapsActivity::class.java)
    }

    private fun MapsActivity.mapView(): View =
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).view!!.also { it.layout(0, 0, 1000, 1000) }

    private fun View.touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        idle()
    }

    /**
     * Reopens the card and reads the Card from the card screen's intent, so this is what the list
     * stored, not what the map returned.
     */
    private fun storedLocation(main: MainActivity, title: String) =
        main.openCard(title).activity.intent.let { (it.getSerializableExtra(arcCARD) as Card).location }

    private fun deviceAt(latitude: Double, longitude: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude; it.time = 1 })
    }

    @Test
    fun tapMarksThePlaceAndSavingStoresIt() {
        deviceAt(48.0, 11.0)
        val main = startMain()
        val (card, map) = openMap(main, "Welcome")
        val save = map.activity.findViewById<FloatingActionButton>(R.id.fab_save_location)
        // The save button stays hidden until a place has been marked.
        assertFalse(save.isShown)

        // the camera is on the device's position, at the centre of the map
        map.activity.mapView().run { touch(MotionEvent.ACTION_DOWN, 500f, 500f); touch(MotionEvent.ACTION_UP, 500f, 500f) }
        // With the camera on the fix, a centre tap marks that point, and the subtitle shows it
        // with three decimals.
        assertEquals("48.000, 11.000", map.activity.findViewById<Toolbar>(R.id.toolbar_map).subtitle)
        assertTrue(save.isShown)
        save.performClick()
        map.returnResult()
        card.activity.onBackPressed()
        card.returnResult()
        // The card stores the point as text in the form that LatLng.toString gives.
        assertEquals("lat/lng: (48.0,11.0)", storedLocation(main, "Welcome"))
    }

    @Test
    fun dragMovesAStoredPlaceAndDeleteRemovesIt() {
        deviceAt(0.0, 0.0)
        val main = startMain()
        val (card, map) = openMap(main, "Welcome")
        // An UP event alone is enough to mark the centre.
        map.activity.mapView().run { touch(MotionEvent.ACTION_UP, 500f, 500f) }
        map.activity.findViewById<FloatingActionButton>(R.id.fab_save_location).performClick()
        map.returnResult()
        card.activity.onBackPressed()
        card.returnResult()

        val (_, moved) = openMap(main, "Welcome")
        val toolbar = moved.activity.findViewById<Toolbar>(R.id.toolbar_map)
        // Reopening shows the stored point as the subtitle.
        assertEquals("0.000, 0.000", toolbar.subtitle)
        moved.activity.mapView().run {
            // A drag moves the marked place, and the subtitle follows to the expected point.
            touch(MotionEvent.ACTION_DOWN, 500f, 500f); touch(MotionEvent.ACTION_MOVE, 600f, 500f); touch(MotionEvent.ACTION_UP, 756f, 244f)
        }
        assertEquals("5.625, 5.625", toolbar.subtitle)

        shadowOf(moved.activity).clickMenuItem(R.id.mi_location_delete)
        // Delete sets a result whose card carries a null location.
        assertNull((shadowOf(moved.activity).resultIntent.getSerializableExtra(arcCARD) as Card).location)
    }

    @Test
    fun withoutPermissionATapStillMarksAPlaceAndDeleteWorks() {
        val main = startMain()
        val (_, map) = openMap(main, "Dentist")
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(map.activity).lastRequestedPermission.requestedPermissions[0])
        // Denying the request leads to a toast, but the map still works.
        map.activity.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Unable to show location - permission required", toast())
        map.activity.mapView().touch(MotionEvent.ACTION_UP, 500f, 500f)
        // With no fix, the centre tap marks 0.000, 0.000.
        assertEquals("0.000, 0.000", map.activity.findViewById<Toolbar>(R.id.toolbar_map).subtitle)

        val (_, other) = openMap(main, "Welcome")
        shadowOf(other.activity).clickMenuItem(R.id.mi_location_delete)
        assertNull((shadowOf(other.activity).resultIntent.getSerializableExtra(arcCARD) as Card).location)
    }
}
