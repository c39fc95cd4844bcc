package com.garvozo.historian.common.model.data;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The result of a storage operation, whether it be an insert or a delete. Implementations range
 * from complete success to outright failure and exceptions, and a set of factory methods is
 * provided for generating common results.
 *
 * @param <T> The type of data in this result
 */
public sealed interface StorageResult<T> permits StorageResult.SuccessResult,
                                                 StorageResult.PartialFailureResult,
                                                 StorageResult.FailureResult,
                                                 StorageResult.ExceptionResult,
                                                 StorageResult.NoneResult {
    /**
     * One constant per permitted implementation, returned by type() so callers can switch without
     * instanceof.
     */
    enum Type {
        SUCCESS,
        PARTIAL_FAILURE,
        FAILURE,
        EXCEPTION,
        NONE
    }

    /**
     * The quality code for this result. The {@link QualityCode} will vary depending on the
     * result type, but provides a summary on the result.
     *
     * @return the {@link QualityCode} for this result.
     */
    QualityCode qualityCode();

    /**
     * All successful data identified by this result.
     *
     * @return a list of all successful data or an empty list if no data succeeded in this result.
     */
    List<T> successfulData();

    /**
     * All failed data identified by this result.
     *
     * @return a list of all failed data or an empty list if no data failed in this result.
     */
    List<T> failedData();

    /**
     * Present for ExceptionResult, and for PartialFailureResult when an error was given; empty for
     * every other result.
     */
    Optional<Exception> error();

    Type type();


    /**
     * Returns a result with no data and no error.
     *
     * @param <T> the type of data in this result
     * @return the {@link NoneResult} with no data and no error.
     */
    static <T> StorageResult<T> none() {
        // Reports Good_Unspecified with no data, which keeps it apart from an empty success with
        // Good.
        return new NoneResult<>();
    }

    /**
     * Returns a {@link SuccessResult} with no data, and a quality code of {@link QualityCode#Good}
     *
     * @param <T> the type of data in this result
     * @return the {@link SuccessResult} with a quality code of {@link QualityCode#Good}
     */
    static <T> StorageResult<T> success() {
        return success(QualityCode.Good);
    }

    /**
     * Returns a {@link SuccessResult} with no data for the given {@link QualityCode}.
     *
     * @param qualityCode the result's {@link QualityCode}, which must be 'Good'
     * @param <T> the type of data in this result
     * @return a {@link SuccessResult} with the given {@link QualityCode}.
     * @throws IllegalArgumentException if the given {@link QualityCode} is not 'Good'
     * @see #success(QualityCode, List)
     */
    static <T> StorageResult<T> success(QualityCode qualityCode) {
        return success(qualityCode, Collections.emptyList());
    }

    /**
     * Returns a {@link SuccessResult} with the given successful data, and a {@link QualityCode}
     * of {@link QualityCode#Good}
     *
     * @param successfulData the result's successful data
     * @param <T> the type of data in this result
     * @return a {@link SuccessResult} for the given data and with {@link QualityCode#Good}
     * @see #success(QualityCode, List)
     */
    static <T> StorageResult<T> success(List<T> successfulData) {
        return success(QualityCode.Good, successfulData);
    }

    /**
     * Returns a {@link SuccessResult} with the given successful data and {@link QualityCode}.
     *
     * @param qualityCode the result's {@link QualityCode}, which must be 'Good'
     * @param successfulData the result's successful data
     * @param <T> the type of data in this result
     * @return a {@link SuccessResult} with the given data
     * @throws IllegalArgumentException if the given {@link QualityCode} is not 'Good'
     * @see #success(QualityCode)
     * @see #success(List)
     */
    static <T> StorageResult<T> success(QualityCode qualityCode, List<T> successfulData) {
        // Rejects a non-good code, so results built through this method always carry a good code.
        if (qualityCode.isNotGood()) {
            throw new IllegalArgumentException("Quality code " + qualityCode + " is not good!");
        }
        return new SuccessResult<>(qualityCode, successfulData);
    }


    /**
     * Returns a {@link StorageResult.FailureResult} with the given failed data and a
     * {@link QualityCode} of {@link QualityCode#Bad_Unsupported}
     *
     * @param failedData the failed data for this {@link StorageResult.FailureResult}
     * @param <T> the type of data in this result
     * @return a {@link StorageResult.FailureResult} for the given data and
     * {@link QualityCode#Bad_Unsupported}
     */
    static <T> StorageResult<T> unsupported(List<T> failedData) {
        // Built directly, without the isGood check that failure(QualityCode, List) applies.
        return new FailureResult<>(QualityCode.Bad_Unsupported, failedData);
    }

    /**
     * Returns a {@link StorageResult.FailureResult} with the given failed data and a
     * {@link QualityCode} of {@link QualityCode#Bad_Failure}
     *
     * @param failedData the failed data for this {@link StorageResult.FailureResult}
     * @param <T> the type of data in this result
     * @return a {@link StorageResult.FailureResult} for the given data and
     * {@link QualityCode#Bad_Failure}
     * @see #failure(QualityCode, List)
     */
    static <T> StorageResult<T> failure(List<T> failedData) {
        return failure(QualityCode.Bad_Failure, failedData);
    }

    /**
     * Returns a {@link StorageResult.FailureResult} with the given data and given {@link QualityCode}
     *
     * @param qualityCode the result's {@link QualityCode}, which must not be 'Good'
     * @param failedData the failed data for this {@link StorageResult.FailureResult}
     * @param <T> the type of data in this result
     * @return a {@link StorageResult.FailureResult} for the given data
     * @throws IllegalArgumentException if the given {@link QualityCode} is 'Good'
     * @see #failure(List)
     */
    static <T> StorageResult<T> failure(QualityCode qualityCode, List<T> failedData) {
        if (qualityCode.isGood()) {
            throw new IllegalArgumentException("Quality code " + qualityCode + " is not for failure!");
        }
        return new FailureResult<>(qualityCode, failedData);
    }

    /**
     * Returns a {@link StorageResult.ExceptionResult} with the given exception and failed data
     * and a {@link QualityCode} of {@link QualityCode#Error_Exception}.
     *
     * @param error the exception for the result, which must be non-null
     * @param failedData the failed data for the {@link StorageResult.ExceptionResult}
     * @param <T> the type of data in this result
     * @return a {@link StorageResult.ExceptionResult} for the given {@link QualityCode}
     * @see #exception(Exception, List, QualityCode)
     */
    static <T> StorageResult<T> exception(Exception error, List<T> failedData) {
        return exception(error, failedData, QualityCode.Error_Exception);
    }

    /**
     * Returns a {@link StorageResult.ExceptionResult} with the given exception, failed data, and
     * {@link QualityCode}.
     *
     * @param error the exception for the result, which must be non-null
     * @param failedData the failed data for the {@link StorageResult.ExceptionResult}
     * @param qualityCode the result's {@link QualityCode}, which must be an error code
     * @param <T> the type of data in this result
     * @return a {@link StorageResult.ExceptionResult} for the given {@link QualityCode}
     * @throws IllegalArgumentException if the given {@link QualityCode} is not an error code.
     * @see #exception(Exception, List)
     */
    static <T> StorageResult<T> exception(Exception error, List<T> failedData, QualityCode qualityCode) {
        // Only error codes are accepted, so every ExceptionResult built here carries one.
        if (!qualityCode.isError()) {
            throw new IllegalArgumentException("Quality code " + qualityCode + " is not error!");
        }
        return new ExceptionResult<>(qualityCode, failedData, error);
    }

    /**
     * Returns a {@link StorageResult.PartialFailureResult} with the given data. The
     * {@link QualityCode} for this result will be 'Bad_PartialFailure' and the error will be
     * null.
     *
     * @param successfulData a list of T values that succeeded
     * @param failedData a list of T values that failed
     * @param <T> the type of data in this result
     * @return a {@link StorageResult.PartialFailureResult} for the given data with a quality code of
     * 'Bad_PartialFailure' and the error being null.
     * @see #partialFailure(List, List, Exception)
     */
    static <T> StorageResult<T> partialFailure(List<T> successfulData, List<T> failedData) {
        return partialFailure(successfulData, failedData, null);
    }

    /**
     * Returns a {@link StorageResult.PartialFailureResult} with the given data and exception.
     * The {@link QualityCode} for this result will be 'Bad_PartialFailure'.
     *
     * @param successfulData a list of T values that succeeded
     * @param failedData a list of T values that failed
     * @param error an exception describing the root cause of the bad values
     * @param <T> the type of data in this result
     * @return a {@link StorageResult.PartialFailureResult} for the given data and exception with a quality code of
     * 'Bad_PartialFailure'
     * @see #partialFailure(List, List)
     */
    static <T> StorageResult<T> partialFailure(List<T> successfulData,
                                               List<T> failedData,
                                               @Nullable Exception error) {
        // A null error becomes an empty Optional, because PartialFailureResult rejects a null
        // Optional.
        return new PartialFailureResult<>(QualityCode.Bad_PartialFailure, successfulData, failedData, Optional.ofNullable(error));
    }

    /**
     * Returns a {@link StorageResult} for the given good and bad values. The type of {@link StorageResult}
     * returned will depend on the inputs. If both the good and bad values lists are non-empty, then
     * the result will be a {@link StorageResult.PartialFailureResult}, even if the disparity between them is worse
     * considering their quality codes or any given errors.
     * <p>
     * If exactly one of the good and bad values lists are empty, then the result returned will only vary if an error
     * is provided and the quality code of the result requires presence of an error instead of using the result
     * type corresponding to the empty list or the non-empty quality code.
     *
     * @param successfulData a list of T values that succeeded
     * @param failedData a list of T values that failed
     * @param <T> the type of data in this result
     * @return the corresponding {@link StorageResult} for the given good and bad values
     * @see #of(List, List, Exception)
     */
    static <T> StorageResult<T> of(@Nullable List<T> successfulData,
                                   @Nullable List<T> failedData) {
        return of(successfulData, failedData, null);
    }

    /**
     * Returns a {@link StorageResult} for the given good and bad values, as well as error.
     * The type of {@link StorageResult}
     * returned will depend on the inputs. If both the good and bad values lists are non-empty, then
     * the result will be a {@link StorageResult.PartialFailureResult}, even if the disparity between them is worse
     * considering their quality codes or any given errors.
     * <p>
     * If exactly one of the good and bad values lists are empty, then the result returned will only vary if an error
     * is provided and the quality code of the result requires presence of an error instead of using the result
     * type corresponding to the empty list or the non-empty quality code.
     *
     * @param successfulData a list of T values that succeeded, or null
     * @param failedData a list of T values that failed, or null
     * @param error any general exception describing the root cause of the bad values, or null
     * @param <T> the type of data in this result
     * @return the corresponding {@link StorageResult} for the given good and bad values
     * @see #of(List, List)
     */
    static <T> StorageResult<T> of(@Nullable List<T> successfulData,
                                   @Nullable List<T> failedData,
                                   Exception error) {
        // Nulls become empty lists before the code is derived. For example, ([a],[b],null) gives a
        // partial failure; ([],[b],null) gives a FailureResult with Bad_Failure; ([],[],e) gives
        // an ExceptionResult with Error_Exception; ([],[],null) gives an empty SuccessResult with
        // Good.
        successfulData = successfulData != null ? successfulData : Collections.emptyList();
        failedData = failedData != null ? failedData : Collections.emptyList();
        QualityCode qualityCode = determineQualityCode(successfulData, failedData, error);
        return of(qualityCode, successfulData, failedData, error);
    }

    /**
     * Returns a {@link StorageResult} for the given {@link QualityCode} and optional data.
     * The result type returned will depend on the inputs. If both the good and bad values lists are non-empty, or the
     * given {@link QualityCode} is {@link QualityCode#Bad_PartialFailure}, then
     * the result will be a {@link StorageResult.PartialFailureResult}.
     * <p>
     * If exactly one of the good and bad values lists are empty, then the result returned will only vary if an error
     * is provided and the quality code of the result requires presence of an error instead of using the result
     * type corresponding to the empty list or the non-empty quality code.
     *
     * @param qualityCode the quality code of the entire operation
     * @param successfulData a list of T values that succeeded, or null
     * @param failedData a list of T values that failed, or null
     * @param error any general exception describing the root cause of the bad values, or null
     * @param <T> the type of data in this result
     * @return the corresponding {@link StorageResult} for the given good and bad values
     * @see #of(List, List)
     */
    static <T> StorageResult<T> of(QualityCode qualityCode,
                                   @Nullable List<T> successfulData,
                                   @Nullable List<T> failedData,
                                   @Nullable Exception error) {
        successfulData = successfulData != null ? successfulData : Collections.emptyList();
        failedData = failedData != null ? failedData : Collections.emptyList();
        boolean isPartialFailure = QualityCode.Bad_PartialFailure.equals(qualityCode);
        // && binds tighter than ||, so this reads as: partial-failure code, or both lists
        // non-empty. A Bad_PartialFailure code wins even when one list is empty.
        if (isPartialFailure || !successfulData.isEmpty() && !failedData.isEmpty()) {
            return partialFailure(successfulData, failedData, error);
        } else if (successfulData.isEmpty() && failedData.isEmpty() && error != null) {
            // exception() always uses Error_Exception, whatever code was passed. failedData is
            // empty at this point.
            return exception(error, failedData);
        } else if (!successfulData.isEmpty() && qualityCode.isGood()) {
            return success(qualityCode, successfulData);
        } else if (!failedData.isEmpty() && qualityCode.isNotGood()) {
            // failure() throws on a good code, and the isNotGood test here rules that case out.
            return failure(qualityCode, failedData);
        } else if (qualityCode.isError() && error != null) {
            // Keeps the passed error code instead of Error_Exception. ExceptionResult holds no
            // successful data, so any successes passed in are not kept.
            return new ExceptionResult<>(qualityCode, failedData, error);
        } else {
            // The fallback keeps the passed code as it is and skips the good-code check in
            // success(). With two empty lists and no error, this gives an empty success carrying
            // that code.
            return new SuccessResult<>(qualityCode, successfulData);
        }
    }

    /**
     * Join or concatenate the successful and failed data from the two {@link StorageResult} inputs,
     * and aggregate their errors and quality codes, if any. The returned {@link StorageResult} may have a
     * different type than either of the inputs, depending on whether the joined input data results in a failure case
     * or partial failure or not.
     *
     * @param result1 the first {@link StorageResult} to join
     * @param result2 the second {@link StorageResult} to join
     * @param <T> the type of data in this result
     * @return a new {@link StorageResult} representing the joined results
     * @see #of(QualityCode, List, List, Exception)
     */
    static <T> StorageResult<T> join(StorageResult<? extends T> result1, StorageResult<? extends T> result2) {
        // Copying into new lists leaves both inputs unchanged. The order is result1's data, then
        // result2's, and the copy widens the "? extends T" elements to T.
        var combinedSuccessfulData = new ArrayList<T>(result1.successfulData());
        combinedSuccessfulData.addAll(result2.successfulData());

        var combinedFailedData = new ArrayList<T>(result1.failedData());
        combinedFailedData.addAll(result2.failedData());

        var combinedException = combineExceptions(result1.error().orElse(null), result2.error().orElse(null));
        // The combined code is passed to of(). If one input has successes and the other has
        // failures, both lists are non-empty and a partial failure results whatever this code is.
        var combinedQualityCode = QualityCode.worstOf(result1.qualityCode(), result2.qualityCode());

        return of(combinedQualityCode, combinedSuccessfulData, combinedFailedData, combinedException);
    }

    /**
     * An error with no data at all gives Error_Exception. Otherwise failures give Bad_Failure (no
     * successes) or Bad_PartialFailure (mixed), and no failures give Good. An error with any
     * data therefore leaves the code unaffected.
     */
    private static QualityCode determineQualityCode(final List<?> successfulData,
                                                    final List<?> failedData,
                                                    final @Nullable Exception error) {
        if (error != null && successfulData.isEmpty() && failedData.isEmpty()) {
            return QualityCode.Error_Exception;
        } else if (!failedData.isEmpty()) {
            // only failures, or a mix of successes and failures
            return successfulData.isEmpty() ? QualityCode.Bad_Failure : QualityCode.Bad_PartialFailure;
        } else {
            return QualityCode.Good;
        }
    }

    /**
     * The first non-null error is kept and the second is dropped. The result is null only when
     * both are null.
     */
    private static Exception combineExceptions(@Nullable Exception error1, @Nullable Exception error2) {
        if (error1 == null && error2 == null) {
            return null;
        } else if (error1 == null) {
            return error2;
        } else {
            return error1;
        }
    }


    record SuccessResult<T>(QualityCode qualityCode, List<T> successfulData) implements StorageResult<T> {

        public SuccessResult {
            Objects.requireNonNull(qualityCode, "Quality code must not be null!");
            // Collections.unmodifiableList is a read-only view, not a copy, so later changes to
            // the caller's list still show through. A null list becomes an empty list; the other
            // records below follow the same rule.
            successfulData = successfulData == null ? Collections.emptyList() : Collections.unmodifiableList(successfulData);
        }

        @Override
        public List<T> failedData() {
            return Collections.emptyList();
        }

        @Override
        public Optional<Exception> error() {
            return Optional.empty();
        }

        @Override
        public Type type() {
            return Type.SUCCESS;
        }
    }

    record PartialFailureResult<T>(QualityCode qualityCode,
                                   List<T> successfulData,
                                   List<T> failedData,
                                   Optional<Exception> error) implements StorageResult<T> {

        public PartialFailureResult {
            Objects.requireNonNull(qualityCode, "Quality code must not be null!");
            // The component is an Optional, so it must be non-null even when there is no
            // exception; Optional.empty() stands for that case.
            Objects.requireNonNull(error, "Exception must not be null!");
            successfulData = successfulData == null ? Collections.emptyList() : Collections.unmodifiableList(successfulData);
            failedData = failedData == null ? Collections.emptyList() : Collections.unmodifiableList(failedData);
        }

        @Override
        public Optional<Exception> error() {
            return error;
        }

        @Override
        public Type type() {
            return Type.PARTIAL_FAILURE;
        }
    }

    record FailureResult<T>(QualityCode qualityCode, List<T> failedData) implements StorageResult<T> {

        public FailureResult {
            Objects.requireNonNull(qualityCode, "Quality code must not be null!");
            failedData = failedData == null ? Collections.emptyList() : Collections.unmodifiableList(failedData);
        }

        @Override
        public List<T> successfulData() {
            return Collections.emptyList();
        }

        @Override
        public Optional<Exception> error() {
            return Optional.empty();
        }

        @Override
        public Type type() {
            return Type.FAILURE;
        }
    }

    record ExceptionResult<T>(QualityCode qualityCode, List<T> failedData, Exception exception) implements StorageResult<T> {

        public ExceptionResult {
            Objects.requireNonNull(qualityCode, "Quality code must not be null!");
            // ExceptionResult always has an exception, so error() never returns an empty Optional
            // for it.
            Objects.requireNonNull(exception, "Exception must not be null!");
            failedData = failedData == null ? Collections.emptyList() : Collections.unmodifiableList(failedData);
        }

        @Override
        public List<T> successfulData() {
            return Collections.emptyList();
        }

        @Override
        public Optional<Exception> error() {
            return Optional.of(exception);
        }

        @Override
        public Type type() {
            return Type.EXCEPTION;
        }
    }

    record NoneResult<T>() implements StorageResult<T> {

        @Override
        public QualityCode qualityCode() {
            // A fixed Good_Unspecified code marks that nothing was stored, as opposed to an
            // explicit success.
            return QualityCode.Good_Unspecified;
        }

        @Override
        public List<T> successfulData() {
            return Collections.emptyList();
        }

        @Override
        public List<T> failedData() {
            return Collections.emptyList();
        }

        @Override
        public Optional<Exception> error() {
            return Optional.empty();
        }

        @Override
        public Type type() {
            return Type.NONE;
        }
    }
}
