package net.velnetec.blackeye;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiviewRulesTest {
  @Test public void resolverPassesTrustedSegmentsAndRefusesOthers() throws Exception {
    DataSpec trusted = new DataSpec(Uri.parse("https://media.example/api/compat-hls/abc/seg1.ts"));
    assertSame(trusted, new NativeMultiviewResolver(false).resolveDataSpec(trusted));
    DataSpec audio = new DataSpec(Uri.parse("https://media.example/api/media/abc?m=a"));
    assertSame(audio, new NativeMultiviewResolver(true).resolveDataSpec(audio));
    assertThrows(IOException.class, () -> new NativeMultiviewResolver(false).resolveDataSpec(audio));
    assertThrows(IOException.class, () -> new NativeMultiviewResolver(true)
        .resolveDataSpec(new DataSpec(Uri.parse("https://elsewhere.example/api/compat/abc"))));
  }
}
