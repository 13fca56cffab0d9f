/*
 * Exposes Health Connect to a Capacitor web app, so scripts can check availability, ask for read
 * permissions and fetch a seven-day summary. The host activity must call configure first. That
 * registers the permission launcher, whose callback resolves the call that authorize parks in the
 * shared pending slot. Each entry point first passes the origin and Android version checks in
 * trusted. read then runs on a main-thread coroutine scope, keeps only names whose read permission
 * is granted, and builds daily aggregates plus paged weight and workout lists.
 */
package com.dramenex.fiteletto

import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.FutureTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "FitelettoHealth")
class FitelettoHealthPlugin : Plugin() {
  companion object {
    /**
     * Must be set by configure before authorize runs; otherwise the lateinit access throws.
     */
    private lateinit var launcher: ActivityResultLauncher<Set<String>>
    /**
     * Holds the one authorization call waiting on the system dialog. Because it lives in the
     * companion, every plugin instance shares it, and it is read and written on the UI thread.
     */
    private var pending: PluginCall? = null
    /**
     * Keys are the names the web side uses in both requests and results; each maps to the record
     * class whose read permission guards it.
     */
    private val types = mapOf(
      "steps" to StepsRecord::class,
      "sleep" to SleepSessionRecord::class,
      "weight" to WeightRecord::class,
      "distance" to DistanceRecord::class,
      "activeCalories" to ActiveCaloriesBurnedRecord::class,
      "workouts" to ExerciseSessionRecord::class
    )

    @JvmStatic
    fun configure(activity: MainActivity) {
      // AndroidX requires registerForActivityResult before the activity is started. The callback
      // maps granted permission strings back to keys; for example, a set holding only the steps
      // read permission resolves with ["steps"].
      launcher = activity.registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
      ) { granted ->
        pending?.let { call ->
          call.resolve(
            JSObject().put(
              "permissions",
              JSONArray(
                types
                  .filterValues { granted.contains(HealthPermission.getReadPermission(it)) }
                  .keys
              )
            )
          )
        }
        // Cleared even when nothing was pending, so a later authorize can start.
        pending = null
      }
    }
  }

  /**
   * SupervisorJob keeps one failed read from cancelling the scope for later reads.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  // Only the hosted web app may use the plugin, and only where Health Connect is supported.
  private fun trusted(call: PluginCall): Boolean {
    // The WebView URL is read on the UI thread, so the lookup is posted there and get() waits for
    // it. A null URL becomes empty, which has no scheme and fails the check below.
    val url = Uri.parse(FutureTask { bridge.webView.url ?: "" }.also(activity::runOnUiThread).get())
    if (url.scheme != "https" || url.host != BuildConfig.TRUSTED_HOST) {
      call.reject("Origem não autorizada")
      return false
    }
    // VERSION_CODES.P is API 28; older devices are refused before any Health Connect call.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      call.reject("Health Connect requer Android 9 ou superior")
      return false
    }
    return true
  }

  @PluginMethod
  fun capabilities(call: PluginCall) {
    if (!trusted(call)) return
    // available is true only for SDK_AVAILABLE; every other status reports false.
    call.resolve(
      JSObject()
        .put("provider", "healthconnect")
        .put(
          "available",
          HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
        )
    )
  }

  @PluginMethod
  fun authorize(call: PluginCall) {
    if (!trusted(call)) return
    // Unknown names are dropped and repeats collapse; for example, [steps, steps, foo] requests
    // only the steps read permission.
    val requested = call.getArray("permissions")?.toList<Any>().orEmpty()
      .mapNotNull { types[it as String]?.let(HealthPermission::getReadPermission) }
      .toSet()
    if (requested.isEmpty()) return call.reject("Escolha os dados")
    if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE)
      return call.reject("Instale ou atualize o Health Connect nas configurações do Android")
    activity.runOnUiThread {
      // Only one dialog runs at a time. A second call while pending is set is rejected, and the
      // first stays parked until the launcher callback or handleOnDestroy clears it.
      if (pending != null) return@runOnUiThread call.reject("Autorização em andamento")
      pending = call
      launcher.launch(requested)
    }
  }

  @PluginMethod
  fun read(call: PluginCall) {
    if (!trusted(call)) return
    // Names are not validated here; ones unknown to types or lacking a granted read permission are
    // skipped silently below.
    val selected = call.getArray("permissions")?.toList<Any>().orEmpty().map { it as String }
    scope.launch {
      try {
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        val allowed = selected.filter {
          types[it]?.let(HealthPermission::getReadPermission)?.let(granted::contains) == true
        }.toSet()
        val days = JSONArray()
        val weights = JSONArray()
        val workouts = JSONArray()
        val zone = ZoneId.systemDefault()
        val end = Instant.now()
        // start equals the first day's rangeStart, so the weight and workout lists cover the same
        // window as the daily rows.
        val start = LocalDate.now(zone).minusDays(6).atStartOfDay(zone).toInstant()
        // Offset 0 is six days ago and offset 6 is today, so rows come oldest first and there are
        // always seven, even when nothing is allowed.
        repeat(7) { offset ->
          val date = LocalDate.now(zone).minusDays((6 - offset).toLong())
          val rangeStart = date.atStartOfDay(zone).toInstant()
          // Capping at now makes today's range end at the current instant instead of the next
          // midnight.
          val rangeEnd = minOf(date.plusDays(1).atStartOfDay(zone).toInstant(), end)
          val row = JSONObject().put("date", date.toString())
          val filter = TimeRangeFilter.between(rangeStart, rangeEnd)
          // A metric missing from allowed is left out of the row, while an allowed metric with no
          // aggregate is written as JSON null.
          if ("steps" in allowed) row.put(
            "steps",
            client.aggregate(
              AggregateRequest(
                setOf(StepsRecord.COUNT_TOTAL),
                filter
              )
            )[StepsRecord.COUNT_TOTAL] ?: JSONObject.NULL
          )
          if ("distance" in allowed) row.put(
            "distance",
            client.aggregate(
              AggregateRequest(
                setOf(DistanceRecord.DISTANCE_TOTAL),
                filter
              )
            )[DistanceRecord.DISTANCE_TOTAL]?.inKilometers
              ?: JSONObject.NULL
          )
          if ("activeCalories" in allowed) row.put(
            "activeCalories",
            client.aggregate(
              AggregateRequest(
                setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                filter
              )
            )[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
              ?: JSONObject.NULL
          )
          // Sleep is reported in hours with whole-minute precision; for example, 7 h 30 min gives
          // 450 minutes and then 7.5.
          if ("sleep" in allowed) row.put(
            "sleep",
            client.aggregate(AggregateRequest(setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL), filter))[SleepSessionRecord.SLEEP_DURATION_TOTAL]?.toMinutes()
              ?.div(60.0) ?: JSONObject.NULL
          )
          days.put(row)
        }
        // All pages are read, but at most 100 entries are kept.
        if ("weight" in allowed) {
          var token: String? = null
          // Requests continue with each returned page token until it is null or empty.
          do {
            client.readRecords(
              ReadRecordsRequest(
                WeightRecord::class,
                TimeRangeFilter.between(start, end),
                pageToken = token
              )
            )
              .also { page ->
                page.records.forEach {
                  if (weights.length() < 100) weights.put(
                    JSONObject().put("id", it.metadata.id)
                      .put("date", it.time.atZone(zone).toLocalDate().toString())
                      .put("weight", it.weight.inKilograms)
                  )
                }; token = page.pageToken
              }
          } while (!token.isNullOrEmpty())
        }
        if ("workouts" in allowed) {
          var token: String? = null
          do {
            client.readRecords(
              ReadRecordsRequest(
                ExerciseSessionRecord::class,
                TimeRangeFilter.between(start, end),
                pageToken = token
              )
            )
              .also { page ->
                page.records.forEach {
                  // minutes keeps fractions, so a 2,730-second session gives 45.5; a missing title
                  // falls back to a fixed label.
                  if (workouts.length() < 100) workouts.put(
                    JSONObject()
                      .put("id", it.metadata.id)
                      .put("date", it.startTime.atZone(zone).toLocalDate().toString())
                      .put("modality", it.title ?: "Atividade importada")
                      .put(
                        "minutes",
                        Duration.between(
                          it.startTime,
                          it.endTime
                        ).seconds / 60.0
                      )
                  )
                }; token = page.pageToken
              }
          } while (!token.isNullOrEmpty())
        }
        call.resolve(
          JSObject().put("provider", "healthconnect").put("days", days).put("weights", weights)
            .put("workouts", workouts)
        )
      } catch (_: Exception) {
        // A failure in the permission lookup, any aggregate or any page rejects the whole call, so
        // partial results are never resolved.
        call.reject("Não foi possível ler os dados autorizados. Confira o Health Connect.")
      }
    }
  }

  override fun handleOnDestroy() {
    // Cancelling the scope drops unfinished reads. The parked authorization is rejected and
    // cleared so the shared slot does not block a later instance.
    scope.cancel(); pending?.reject("Aplicativo fechado"); pending = null; super.handleOnDestroy()
  }
}
