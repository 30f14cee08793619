// Stand-in for Pufferfish's skills Result: either a success value or a failure value.
package net.puffish.skillsmod.api.util;

import java.util.Objects;
import java.util.Optional;

/**
 * Holds exactly one non-null value, success or failure; passing null to either factory throws.
 */
public final class Result<S, F> {
    private final S success;
    private final F failure;

    private Result(S success, F failure) {
        this.success = success;
        this.failure = failure;
    }

    public static <S, F> Result<S, F> success(S value) {
        return new Result<>(Objects.requireNonNull(value, "success value"), null);
    }

    public static <S, F> Result<S, F> failure(F value) {
        return new Result<>(null, Objects.requireNonNull(value, "failure value"));
    }

    public Optional<S> getSuccess() {
        return Optional.ofNullable(success);
    }

    public Optional<F> getFailure() {
        return Optional.ofNullable(failure);
    }

    @Override
    public String toString() {
        return success != null ? "Success[" + success + "]" : "Failure[" + failure + "]";
    }
}
