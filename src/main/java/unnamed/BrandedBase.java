package unnamed;

/**
 * Application base carrying the vendor's licence and branding.
 */
public abstract class BrandedBase extends LicensedApp
{


    private LicenseInfo licence;

    public BrandedBase(AppHost host)
    {
        super(host);
        // The licence object is built once and shared by every getter below.
        this.licence = new LicenseInfo("licensor.example", 1);
    }

    public final String getVendorCode()
    {
        return this.licence.getHost();
    }

    /**
     * Get the licence info.
     */
    protected final LicenseInfo createDeviceInfo()
    {
        return this.licence;
    }


    protected final String getCopyright()
    {
        return "\n"
                + "Copyright (c) 2013 Example Vendor Inc.\n"
                + "All rights reserved\n";
    }

    /**
     * Returns the path of the logo image: colour if true, else black and white.
     */
    protected final String getLogoPath(boolean colour)
    {
        return colour ? "/images/islogob.png" :  "/images/islogobBW.png";
    }

}
