package com.seltaren.on1mobile;

/* Used by the ONTempTintToXYZ function */
public class RUVT {
    /**
     * ONTempTintToXYZ compares r with a mired value, interpolates u and v, and uses t as a line
     * slope.
     */
    public double r, u, v, t;

    public RUVT(double r_, double u_, double v_, double t_) {
        r = r_;
        u = u_;
        v = v_;
        t = t_;
    }
}
