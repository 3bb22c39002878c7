package com.taobao.eagleeye;

import com.taobao.pandora.PandoraCommandHost;

import jvm.EagleEyeHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The business log builder, the JVM patch's context hand-over and the EagleEye commands. */
public class EagleEyeHelpersTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testBusinessLogContextAndCommands() throws Exception {
        System.setProperty("eagleeye.log.dir", folder.getRoot().getPath());
        new Xu("k").userId(1).bizId("b").operateContent("line\nbreak").put("a", "v").put(" ", "skipped").log();
        List<String> lines = Files.readAllLines(folder.getRoot().toPath().resolve("biz-eagleeye.log"));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(
                "|xu|k|1\u0012b\u00120\u0012\u0012line|break\u0012\u0012\u0012\u0012\u0012\u0012a\u0001v"));
        assertEquals("TraceGroup [appName=app, key1=x, key2=, key3=]", new TraceGroup("app").key1("x").toString());

        // loading EagleEye hands the context over to JVM patches, which carry it to another thread
        EagleEye.putUserData("t", "1");
        Object context = EagleEyeHolder.instance.exportRpcContext();
        AtomicReference<String> seen = new AtomicReference<>();
        Thread other = new Thread(() -> {
            EagleEyeHolder.instance.importRpcContext(context);
            seen.set(EagleEye.getUserData("t"));
            EagleEyeHolder.instance.clearRpcContext();
        });
        other.start();
        other.join();
        assertEquals("1", seen.get());

        PandoraCommondProvider commands = new PandoraCommondProvider();
        assertEquals("OK", PandoraCommandHost.execute(commands, "turnBizOff"));
        assertEquals("true", PandoraCommandHost.execute(commands, "isBizOff"));
        new Xu("k").log();
        assertEquals(1, Files.readAllLines(folder.getRoot().toPath().resolve("biz-eagleeye.log")).size());
        assertEquals("OK", PandoraCommandHost.execute(commands, "setSamplingInterval 10"));
        assertEquals("10", PandoraCommandHost.execute(commands, "samplingInterval"));
        assertEquals("For input string: \"abc\"", PandoraCommandHost.execute(commands, "setSamplingInterval abc"));
        assertEquals("biz:xu:k", PandoraCommandHost.execute(commands, "indexes"));
        assertEquals("no status", PandoraCommandHost.execute(commands, "status"));
        assertNull(EagleEye.getUserData("missing"));
    }
}
