package com.torvodor.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Runs a Retrofit call for a test. On Android, Retrofit posts its callbacks to the main looper. */
public final class Calls {

  public static class Result<T> {
    volatile boolean done;
    public Response<T> response;
    public Throwable failure;
  }

  private Calls() {
  }

  /** Enqueues the call and runs the main looper until the callback has run. */
  public static <T> Result<T> await(Call<T> call) throws InterruptedException {
    final Result<T> result = new Result<>();
    call.enqueue(new Callback<T>() {
      @Override
      public void onResponse(Response<T> response) {
        result.response = response;
        result.done = true;
      }

      @Override
      public void onFailure(Throwable t) {
        result.failure = t;
        result.done = true;
      }
    });
    long deadline = System.currentTimeMillis() + 15000;
    while (!result.done) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > deadline) {
        fail("no answer from " + call);
      }
      Thread.sleep(20);
    }
    return result;
  }
}
