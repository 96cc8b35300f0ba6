/*
 * Bundles six callback roles in one class. Each constructor stores a pair of values in first and
 * second, and only the callback that matches that pair casts them back and uses them. The task
 * callback decodes a result into a new Task and chains it to a waiting Task. The other callbacks
 * handle a list item pick, a failure cleanup, a charset-aware response decode and storing a
 * response body under a parameter name.
 */
package app.cert;

import android.view.View;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

import app.sign.MyUIsKt;
import app.ui.DecoderHolder;
import callback.Callback;
import callback.FailureListener;
import decoder.StringDecoder;
import dialog.Dialog;
import loader.Loader;
import net.Connection;
import net.Response;
import request.Param;
import request.Request;
import task.Decoder;
import task.Task;
import task.TaskListener;
import util.AppHelper;

/** Shared callback class; each constructor binds the two values one of the callbacks works on. */
public final class CallbackAdapter
    implements Dialog.ItemList.ItemListener,
        Request.ResponseReader,
        Callback,
        Task.ResultListener,
        FailureListener,
        Decoder {
  /**
   * Holds the first constructor argument as Object so every pairing fits one field; each callback
   * casts it back to the type it expects.
   */
  public final Object first;
  public final Object second;

  public CallbackAdapter(CertFragment fragment, g5.l_2 selectOkToDo) {
    this.first = fragment;
    this.second = selectOkToDo;
  }

  public CallbackAdapter(HashMap postParams, Param it) {
    this.first = postParams;
    this.second = it;
  }

  public CallbackAdapter(Task tr, DecoderHolder subscriber) {
    this.first = tr;
    this.second = subscriber;
  }

  public CallbackAdapter(Request req, HashMap postParams) {
    this.first = req;
    this.second = postParams;
  }

  public CallbackAdapter(Loader loader, InputStream stream) {
    this.first = loader;
    this.second = stream;
  }

  public CallbackAdapter(StringDecoder decoder, String string) {
    this.first = decoder;
    this.second = string;
  }

  @Override
  public void onItemClick(Dialog dialog, View view, int position, String str) {
    // These casts expect the CertFragment constructor; an instance built from another pairing
    // throws ClassCastException here.
    CertFragment fragment = (CertFragment) this.first;
    g5.l_2 selectOkToDo = (g5.l_2) this.second;
    if (dialog != null) {
      dialog.dismiss();
    }
    // A null item id shows an error toast instead of reaching the selection callback, so k never
    // sees null.
    if (str == null) {
      MyUIsKt.showFragmentToastWithDefaults(fragment, "错误,选择的项目id为null", 0, null, 6);
    } else {
      selectOkToDo.k(str);
    }
  }

  @Override
  public void onFailure(Exception it) {
    Loader loader = (Loader) this.first;
    InputStream is = (InputStream) this.second;
    // Closes the stream first and the loader after, and ignores any error from the stream close.
    AppHelper.closeQuietly(is);
    loader.close();
  }

  @Override
  public void onTaskResult(Exception err, Object input, Task.Scheduler scheduler) {
    Task subscriber = (Task) this.first;
    DecoderHolder holder = (DecoderHolder) this.second;
    Task tr;
    // An upstream error goes straight to the subscriber and skips decoding.
    if (err != null) {
      subscriber.fail(err, null, scheduler);
      return;
    }
    try {
      Decoder decoder = (Decoder) holder.decoder;
      tr = new Task<>(decoder.decode(input));
    } catch (Exception e) {
      subscriber.fail(e, null, scheduler);
      return;
    }
    // The subscriber is completed with the new task before the listener is attached on the
    // scheduler.
    subscriber.complete(tr);
    tr.addListener(
        scheduler, new TaskListener((Task) subscriber, (Task) new Task<>(), 0));
  }

  @Override
  public Object decode(Object input) {
    String charsetName = (String) this.second;
    Response response = (Response) input;
    // A null charset name passes null to string(); an unknown name makes Charset.forName throw.
    return response.string(charsetName == null ? null : Charset.forName(charsetName));
  }

  @Override
  public void readResponse(Connection conn, Response res) {
    HashMap postParams = (HashMap) this.first;
    Param it = (Param) this.second;
    String name = it.getName();
    // The buffer is sized from res.length, so a length of 10 gives a 10-byte array; the put
    // replaces any earlier entry with the same parameter name.
    byte[] toByteArray = new byte[res.length];
    res.readFully(toByteArray);
    postParams.put(name, toByteArray);
  }
}
