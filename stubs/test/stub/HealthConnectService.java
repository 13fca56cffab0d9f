package stub;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.os.OutcomeReceiver;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the Health Connect system service, which Robolectric lacks, behind the real
 * connect-client: start() makes the "healthconnect" service exist, so Android hands the client a
 * HealthConnectManager, whose aggregate and readRecords this shadow answers from the records that
 * insert() holds, for the asked time range (sums for aggregates, records by page). Which permissions
 * are granted is the app's own grant, as on a device. Registered in robolectric.properties.
 */
@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class HealthConnectService {
  private static final List<Record> records = new ArrayList<>();
  private static HealthConnectException failure;

  public static void start() {
    records.clear();
    failure = null;
    // Manager methods this shadow does not answer reach a proxy that does nothing and returns only
    // null, zero or false.
    ShadowServiceManager.addBinderService(
        "healthconnect", IHealthConnectService.class, ReflectionHelpers.createNullProxy(IHealthConnectService.class));
  }

  public static void insert(Record... added) {
    records.addAll(List.of(added));
  }

  /** Every later request fails with this error. */
  public static void fail(HealthConnectException error) {
    failure = error;
  }

  private static Instant time(Record record) {
    return record instanceof InstantRecord instant ? instant.getTime() : ((IntervalRecord) record).getStartTime();
  }

  private static List<Record> within(TimeRangeFilter filter) {
    TimeInstantRangeFilter range = (TimeInstantRangeFilter) filter;
    List<Record> found = new ArrayList<>();
    for (Record record : records)
      if (!time(record).isBefore(range.getStartTime()) && time(record).isBefore(range.getEndTime())) found.add(record);
    found.sort(Comparator.comparing(HealthConnectService::time));
    return found;
  }

  /** The value a record adds to a total, or null where the type does not sum it. */
  private static Double value(AggregationType<?> type, Record record) {
    if (type == StepsRecord.STEPS_COUNT_TOTAL && record instanceof StepsRecord steps) return (double) steps.getCount();
    if (type == DistanceRecord.DISTANCE_TOTAL && record instanceof DistanceRecord distance) return distance.getDistance().getInMeters();
    if (type == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL && record instanceof ActiveCaloriesBurnedRecord energy)
      return energy.getEnergy().getInCalories();
    if (type == SleepSessionRecord.SLEEP_DURATION_TOTAL && record instanceof SleepSessionRecord sleep)
      return (double) Duration.between(sleep.getStartTime(), sleep.getEndTime()).toMillis();
    return null;
  }

  private static Object total(AggregationType<?> type, double sum) {
    if (type == DistanceRecord.DISTANCE_TOTAL) return Length.fromMeters(sum);
    if (type == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) return Energy.fromCalories(sum);
    return (long) sum;
  }

  @Implementation
  protected <T> void aggregate(
      AggregateRecordsRequest<T> request,
      Executor executor,
      OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
    if (failure != null) {
      executor.execute(() -> callback.onError(failure));
      return;
    }
    Map<Integer, AggregateResult<?>> results = new HashMap<>();
    for (AggregationType<T> type : request.getAggregationTypes()) {
      Double sum = null;
      // No read permission is checked here, whereas the real service rejects requests for data the
      // app may not read.
      for (Record record : within(request.getTimeRangeFilter())) {
        Double value = value(type, record);
        if (value != null) sum = (sum == null ? 0 : sum) + value;
      }
      if (sum != null)
        results.put(
            type.getAggregationTypeIdentifier(),
            new AggregateResult<>(total(type, sum)).setDataOrigins(List.of()));
    }
    executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(results)));
  }

  @Implementation
  protected <T extends Record> void readRecords(
      ReadRecordsRequest<T> request,
      Executor executor,
      OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
    if (failure != null) {
      executor.execute(() -> callback.onError(failure));
      return;
    }
    ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
    List<T> found = new ArrayList<>();
    // Matches come oldest first whatever the request's ascending-order setting, and its
    // data-origin filter is not applied; the real service honors both.
    for (Record record : within(filters.getTimeRangeFilter()))
      if (request.getRecordType().isInstance(record)) found.add(request.getRecordType().cast(record));
    // The page token is an index into the sorted matches: 100 records at page size 40 give next
    // tokens 40, then 80, then -1. The real service's tokens are opaque values.
    int from = (int) Math.max(0, filters.getPageToken());
    int to = Math.min(found.size(), from + filters.getPageSize());
    List<T> page = new ArrayList<>(found.subList(from, to));
    executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(page, to < found.size() ? to : -1)));
  }
}
