/*
 * Lets the user set, move or clear the map location of the Card passed in the intent, then returns
 * the edited card as the activity result. onCreate requests the map asynchronously, and onMapReady
 * wires the click and drag listeners. It then places a marker at the card's stored location or,
 * failing that, centres on the device's last known location, asking for permission first. Clicks
 * and drags go through setLocation, which moves the marker, writes the card's location string,
 * updates the toolbar subtitle and reveals the save button. Both the save button and the delete
 * menu item end in finishEdit, which stamps the card as modified and returns it with RESULT_OK.
 */
package com.evlarix.v05

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class MapsActivity : AppCompatActivity(), OnMapReadyCallback,
                     GoogleMap.OnMarkerDragListener,
                     GoogleMap.OnMapClickListener
{
    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }

    private val options: Options by lazy { Options(this) }
    // Read on first use from the arcCARD extra, and the cast throws if it is missing. finishEdit
    // mutates this same object and puts it back into the intent.
    private val card by lazy { intent.getSerializableExtra(arcCARD) as Card }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var map: GoogleMap
    // Assigned only by setMarker, so setLocation checks isInitialized because the user may click
    // before any marker exists.
    private lateinit var marker: Marker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be set before setContentView so the layout inflates with it.
        setTheme(options.theme)
        setContentView(R.layout.activity_map)
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        setupToolbar()

        findViewById<FloatingActionButton>(R.id.fab_save_location).setOnClickListener { finishEdit() }
        // Hidden until setLocation stores a location.
        findViewById<FloatingActionButton>(R.id.fab_save_location).hide()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_map))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = card.title
        // Null when the card has no location, so no subtitle shows.
        supportActionBar?.subtitle = strToLatLng(card.location)?.let{ toShortString(it) }
        findViewById<Toolbar>(R.id.toolbar_map).setNavigationOnClickListener{ finish() }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_map_options, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                // Delete clears the location and still saves, so the result carries a card whose
                // location is null.
                R.id.mi_location_delete -> { setLocation(null); finishEdit() }
                else -> {}
            }.let {         super.onOptionsItemSelected(item)   }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {

                // grantResults can be empty when the request is interrupted. On a grant the map is
                // requested again so onMapReady retries setCurrentLocation.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
                } else {
                    showToast(this, "Unable to show location - permission required")
                }
            }
        }
    }

    private fun setCurrentLocation() {

        // isMyLocationEnabled needs this permission, so it is checked first.
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                                              arrayOf(ACCESS_FINE_LOCATION),
                                              LOCATION_PERMISSION_REQUEST_CODE)
            // the map is requested again once the permission is granted
            return
        }
        map.isMyLocationEnabled = true
        // lastLocation may be null when there is no recent fix, and then nothing is placed.
        // Otherwise the marker is added hidden, which only centres the camera and leaves the card
        // without a location.
        fusedLocationClient.lastLocation.addOnSuccessListener(this, {location ->
            location?.let { setMarker( LatLng(location.latitude, location.longitude), false)}
        })

    }

    private fun finishEdit() {
        card.setModifiedNow()
        setResult(Activity.RESULT_OK,
                    intent.putExtra(arcCARD, card))
        finish()
    }

    // For 52.51234, 13.4 this gives "52.512, 13.400". String.format uses the default locale, so
    // the decimal separator may be a comma.
    private fun toShortString(pos: LatLng) = String.format("%.3f", pos.latitude) +
                                             ", " +
                                             String.format("%.3f", pos.longitude)

    // Parses the LatLng.toString form written by setLocation. For "lat/lng: (52.5,13.4)", the part
    // before "," and after "(" gives 52.5, and the part after "," and before ")" gives 13.4. Null
    // gives null, and an unexpected format throws NumberFormatException.
    private fun strToLatLng(loc: String?) = loc?.let { LatLng(  it.substringBefore(",")
                                                                  .substringAfter("(")
                                                                  .toDouble(),
                                                                it.substringAfter(",")
                                                                  .substringBefore(")")
                                                                  .toDouble()) }

    private fun setMarker(aPos: LatLng, aVisible: Boolean = true) {
        // Each call adds a new marker to the map and keeps a reference only to the latest one.
        marker = map.addMarker(MarkerOptions()
                .position(aPos)
                .draggable(true)
                .title(card.title)
                .snippet(card.createdFormatted()))
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(aPos, 6.0f))
        marker.isVisible = aVisible
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map.uiSettings.isMyLocationButtonEnabled = true
        map.uiSettings.isMapToolbarEnabled = true
        map.setOnMapClickListener(this)
        map.setOnMarkerDragListener(this)

        // A stored location gets a visible marker, and otherwise the device location is tried.
        strToLatLng(card.location)?.let { setMarker(it) } ?: setCurrentLocation()
    }

    private fun setLocation(loc: LatLng?) {
        // The let block ends with show(), which returns Unit, so the elvis lambda runs only when
        // loc is null.
        loc?.let{
            if (::marker.isInitialized) marker.position = loc else setMarker(loc)
            // Recentres without changing the zoom, unlike setMarker, which zooms to 6.
            map.animateCamera(CameraUpdateFactory.newLatLng(loc))
            card.location = loc.toString()
            supportActionBar?.subtitle = toShortString(loc)
            marker.isVisible = true
            findViewById<FloatingActionButton>(R.id.fab_save_location).show()
        } ?: {
            if (::marker.isInitialized) marker.isVisible = false
            card.location = null
        }.invoke()
    }

    override fun onMapClick(point: LatLng?) {
        // A null point would clear the location, just as the delete item does.
        setLocation(point)
    }

    override fun onMarkerDragEnd(draggedMarker: Marker?) {
        // Only the final drop position is stored, since the per-move callbacks below do nothing.
        setLocation(draggedMarker?.position)
    }

    override fun onMarkerDrag(draggedMarker: Marker?) {}

    override fun onMarkerDragStart(draggedMarker: Marker?) {}
}
