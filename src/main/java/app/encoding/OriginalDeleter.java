/*
 * Serves two plugin requests for a Flutter MethodCall and returns a result map. Mode 0 analyses
 * the local copy of a registered source, either auto-detecting its encoding or checking a named
 * one. Other modes delete the original document behind the last saved conversion, and only after
 * both the output and the original re-hash to their stored values. An Exception raised while
 * checking or deleting is returned as deleted=false with a message, while a missing or mismatched
 * saved result throws.
 */
package app.encoding;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import app.convert.CheckReference;
import io.flutter.plugin.common.MethodCall;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class OriginalDeleter implements Function0<Object> {
  public final int mode;
  public final ConversionPlugin owner;
  public final MethodCall call;

  public OriginalDeleter(ConversionPlugin owner, MethodCall call, int mode) {
     this.mode = mode;
     this.owner = owner;
     this.call = call;
  }

  @Override
  public final Object invoke() {
     try {
        switch(this.mode) {
           case 0: {
              String id = call.argument("id");
              SourceRecord source = owner.requireSource(id);
              // A missing encoding falls back to "auto", which picks inspectFile over analyzeFile.
              String encoding = call.argument("encoding");
              if(encoding == null) {
                 encoding = "auto";
              }

              TextFileConverter converter = new TextFileConverter(new CheckReference(0, owner, ConversionPlugin.class, "check", "check()V", 0, 6));
              boolean auto = encoding.equals("auto");
              File file = source.file;
              return (auto ? converter.inspectFile(file) : converter.analyzeFile(file, encoding, false)).toMap();
           }
           default: {
              SavedOutput saved = owner.savedOutput;
              Context context = owner.activity;
              if(saved != null) {
                 Object resultId = this.call.argument("resultId");
                 // A different or missing resultId counts as no saved output and ends in the
                 // exception below.
                 if(!saved.id.equals(resultId)) {
                    saved = null;
                 }

                 if(saved != null) {
                    SourceRecord source = saved.source;
                    Map result;
                    try {
                       // The output is verified before the original, so a changed result stops
                       // everything before the document is touched; each digest must equal its
                       // stored hash byte for byte.
                       if(!Arrays.equals(owner.digestUri(saved.uri, 104857600L), saved.hash)) {
                          throw new ConversionException("转换结果已变化，原文件保留");
                       }

                       Uri uri = source.uri;
                       if(!Arrays.equals(owner.digestUri(uri, 20971520L), source.hash)) {
                          throw new ConversionException("原文件已变化，未删除");
                       }

                       if(!DocumentsContract.isDocumentUri(context, uri)) {
                          throw new ConversionException("文件提供方不支持删除，请在文件管理器中处理，原文件保留");
                       }

                       if(!DocumentsContract.deleteDocument(context.getContentResolver(), uri)) {
                          throw new ConversionException("未取得删除权限，原文件保留");
                       }

                       // The document is already gone, so failing to delete the local copy is
                       // ignored.
                       try {
                          source.file.delete();
                       } catch (Throwable ignored) {
                       }

                       // Clearing both means a repeat call finds no saved output and throws rather
                       // than deleting twice.
                       owner.sourceFile = null;
                       owner.savedOutput = null;
                       result = MapsKt.mapOf(new Pair[]{new Pair("deleted", Boolean.TRUE), new Pair("message", "原文件已删除，转换结果保留")});
                    } catch (Exception e) {
                       Pair deleted = new Pair("deleted", Boolean.FALSE);
                       String message;
                       if(e instanceof SecurityException) {
                          message = "没有删除权限，原文件保留。可在系统文件管理器中手动删除。";
                       } else {
                          message = owner.errorMessage(e);
                       }

                       result = MapsKt.mapOf(new Pair[]{deleted, new Pair("message", message)});
                    }

                    return result;
                 }
              }

              throw new ConversionException("没有可删除的已转换原文件");
           }
        }
     } catch (Throwable thrown) {
        throw rethrow(thrown);
     }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
     // Erasure makes this cast unchecked, so the throwable propagates unwrapped.
     throw (T)thrown;
  }
}
