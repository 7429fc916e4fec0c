package tmpcheck;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class HomeTmpCheckTest {
    @Test public void t() {
        System.out.println("VMNAME=" + System.getProperty("java.vm.name") + " EXEC=" + new retrofit2.Retrofit.Builder().baseUrl("http://x/").build().callbackExecutor());
    }
}
