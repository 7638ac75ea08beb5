/*
 * Empties the plugin's cache directory from a coroutine. invoke binds a new instance to the
 * supplied continuation and runs its body at once. The body needs the plugin's context to be set,
 * finds the directory through CacheFiles and deletes its direct entries.
 */
package app.compression;

import storage.CacheFiles;

import android.content.Context;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Deletes every file in the plugin's cache directory.
public final class CacheCleaner extends SuspendLambda implements Function1<Object, Object> {
  public final CompressPlugin plugin;

  public CacheCleaner(CompressPlugin plugin, Continuation completion) {
    super(1, completion);
    this.plugin = plugin;
  }

  @Override
  public final Object invoke(Object completion) {
    new CacheCleaner(plugin, (Continuation) completion).invokeSuspend(Unit.INSTANCE);
    return null;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    ResultKt.throwOnFailure(result);
    Context context = plugin.context;
    if (context == null) {
      Intrinsics.throwUninitializedPropertyAccessException("context");
      throw null;
    }
    File dir = CacheFiles.getCacheDir(context);
    File[] files = dir.listFiles();
    // listFiles yields null when the directory is absent or unreadable, and then nothing is
    // deleted; each delete's boolean result is ignored.
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
    return null;
  }
}
