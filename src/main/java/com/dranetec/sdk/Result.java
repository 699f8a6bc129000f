package com.dranetec.sdk;

/**
 * Generic container for the result of an operation
 * Contains either the successful return value in "value" or
 * error object in "error"
 *
 * @param <V> the data type for successful results
 * @param <E> the data type for error results
 */
public class Result<V, E> {
    private final V mValue;
    private final E mError;

    /**
     * A null value leaves both fields null, so isSuccess and isFailure both return true and
     * getValue throws.
     */
    public static <V, E> Result<V, E> success(V value){
        return new Result<>(value, null);
    }

    public static <V, E> Result<V, E> failure(E error){
        return new Result<V, E> (null, error);
    }

    /**
     * @return the result of a successful operation if present,
     * otherwise IllegalStateException
     * @throws IllegalStateException if result is not present, i.e. the operation which returned
     * this instance of Result was unsuccessful
     */
    public V getValue() throws IllegalStateException {
        if (mValue == null) {
            throw new IllegalStateException("No result present");
        } else {
            return mValue;
        }
    }

    /**
     * @return an error from unsuccessful operation if present, otherwise IllegalStateException
     * @throws IllegalStateException if error is not present, i.e. the operation successfully
     * completed
     */
    public E getError() throws IllegalStateException {
        if (mError == null) {
            throw new IllegalStateException("No error present");
        } else {
            return mError;
        }
    }

    /**
     * @return if result if present
     */
    public boolean isSuccess(){
        // Success is decided only by the absence of an error, not by the presence of a value.
        return mError == null;
    }

    /**
     * @return if error is present
     */
    public boolean isFailure(){
        // Failure is decided only by the absence of a value, so this is not always the negation of
        // isSuccess.
        return mValue == null;
    }

    /**
     * @return String description of result containing either value or error
     */
    @Override
    public String toString(){
        if(isSuccess()) return String.valueOf(mValue);
        else return mError.toString();
    }


    /**
     * Only the factories call this, so at most one of the two fields is set.
     */
    private Result(V value, E error){
        mValue  = value;
        mError = error;
    }
}
