package com.torvodor.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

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
    until("an answer from " + call, new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        return result.done;
      }
    });
    return result;
  }

  /** Runs the main looper, while the network and background tasks answer, until the condition holds. */
  public static void until(String what, BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 15000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        fail("waited in vain for " + what);
      }
      Thread.sleep(20);
    }
  }

  /**
   * Runs the main looper until nothing new has come to it for a while, so the answers to the
   * requests a test set going land in that test and not in the next one's set-up.
   */
  public static void settle() throws InterruptedException {
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() - quietSince < 300) {
      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).idle();
        quietSince = System.currentTimeMillis();
      }
      Thread.sleep(20);
    }
  }
}
