// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import sun.security.pkcs11.wrapper.CK_DATE;

public class DateAttribute extends Attribute {

  public DateAttribute(long type) {
    super(type);
  }

  /**
   * Sets the day of the given date (CK_DATE holds year, month and day).
   */
  public void setDateValue(Date value) {
    if (value == null) {
      m_value = null;
    } else {
      String day = new SimpleDateFormat("yyyyMMdd").format(value);
      m_value = new CK_DATE(day.substring(0, 4).toCharArray(), day.substring(4, 6).toCharArray(), day.substring(6).toCharArray());
    }
  }
}
