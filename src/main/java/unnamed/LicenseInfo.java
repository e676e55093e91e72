/*
 * Holds a host name, a version set to 1, a key set later through setKey, and a code. The
 * constructor gives the code a fixed value for two host and version pairs and a random int
 * otherwise.
 */
package unnamed;

import java.util.Random;

public final class LicenseInfo
{
   private int version;
   private String host;
   private String key;
   private int code;

   public LicenseInfo(String host, int mode)
   {
      this.host = host;
      this.version = 1;
      LicenseInfo info = this;
      // The host is compared with equals, so a null host throws NullPointerException.
      if (this.host.equals("vendor.example") && info.version == 1)
      {
         info.code = 475;
      }
      else if (info.host.equals("reseller.example") && info.version == 2)
      {
         info.code = 233;
      }
      else
      {
         info.code = (new Random()).nextInt();
      }
   }

   public final void setKey(String key)
   {
      this.key = key;
   }

   public final int getVersion()
   {
      return this.version;
   }

   public final String getHost()
   {
      return this.host;
   }

   public final String getKey()
   {
      return this.key;
   }

   public final int getCode()
   {
      return this.code;
   }
}
