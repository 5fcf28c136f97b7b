/*
 * Minimal proj4(): coordinate conversion between geographic WGS84 longitude/latitude and the
 * spherical Web Mercator projection (EPSG:3857 and its aliases), the two projections the app
 * converts between.
 *
 *   proj4(src, dst, [x, y])  -> [x, y] in dst
 *   proj4(dst, [x, y])       -> from WGS84 to dst
 *   proj4(src, dst)          -> { forward: fn([x, y]), inverse: fn([x, y]) }
 *   proj4.defs(name, def)    -> registers an alias ("EPSG:xxxx") or a "+proj=..." string
 *
 * Geographic coordinates are [longitude, latitude] in degrees; Mercator ones [x, y] in metres.
 */
var proj4 = (function () {
    var R = 6378137.0;                 // WGS84 semi-major axis, used as the sphere radius
    var D2R = Math.PI / 180.0;
    var R2D = 180.0 / Math.PI;
    var MAX_LAT = 85.0511287798066;    // latitude where the square Web Mercator world ends

    var longlat = {
        name: 'longlat',
        forward: function (p) { return [p[0], p[1]]; },
        inverse: function (p) { return [p[0], p[1]]; }
    };

    function mercator(radius) {
        return {
            name: 'merc',
            // degrees -> metres
            forward: function (p) {
                var lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, p[1]));
                var x = radius * p[0] * D2R;
                var y = radius * Math.log(Math.tan(Math.PI / 4 + lat * D2R / 2));
                return [x, y];
            },
            // metres -> degrees
            inverse: function (p) {
                var lon = p[0] / radius * R2D;
                var lat = (2 * Math.atan(Math.exp(p[1] / radius)) - Math.PI / 2) * R2D;
                return [lon, lat];
            }
        };
    }

    var webMercator = mercator(R);
    var defs = {};

    function parseProjString(def) {
        var params = {};
        def.replace(/^\s+|\s+$/g, '').split(/\s+/).forEach(function (token) {
            var kv = token.replace(/^\+/, '').split('=');
            params[kv[0].toLowerCase()] = kv.length > 1 ? kv[1] : true;
        });
        if (params.proj === 'longlat' || params.proj === 'latlong' || params.proj === 'lonlat') {
            return longlat;
        }
        if (params.proj === 'merc') {
            var a = params.a !== undefined ? parseFloat(params.a) : R;
            return mercator(a);
        }
        throw new Error('Unsupported projection: ' + def);
    }

    function lookup(name) {
        if (typeof name === 'object' && name !== null && name.forward) {
            return name;
        }
        var key = String(name).replace(/^\s+|\s+$/g, '');
        var def = defs[key] !== undefined ? defs[key] : defs[key.toUpperCase()];
        if (def === undefined) {
            if (key.charAt(0) === '+') {
                return parseProjString(key);
            }
            throw new Error('Unknown projection: ' + name);
        }
        return typeof def === 'string' ? parseProjString(def) : def;
    }

    function transform(src, dst, point) {
        var isArray = Object.prototype.toString.call(point) === '[object Array]';
        var xy = isArray ? [Number(point[0]), Number(point[1])] : [Number(point.x), Number(point.y)];
        var result = dst.forward(src.inverse(xy));
        if (isArray) {
            return point.length > 2 ? result.concat(point.slice(2)) : result;
        }
        return { x: result[0], y: result[1] };
    }

    function converter(src, dst) {
        return {
            forward: function (p) { return transform(src, dst, p); },
            inverse: function (p) { return transform(dst, src, p); }
        };
    }

    function proj4(a, b, c) {
        if (c !== undefined) {
            return transform(lookup(a), lookup(b), c);
        }
        if (b === undefined) {
            return converter(longlat, lookup(a));
        }
        if (typeof b === 'string' || (typeof b === 'object' && b !== null && b.forward)) {
            return converter(lookup(a), lookup(b));
        }
        return transform(longlat, lookup(a), b);
    }

    proj4.defs = function (name, def) {
        if (def === undefined) {
            return defs[name];
        }
        defs[name] = def;
        return def;
    };

    ['WGS84', 'EPSG:4326', 'EPSG:4269', 'CRS:84', 'urn:ogc:def:crs:EPSG::4326', 'urn:ogc:def:crs:OGC:1.3:CRS84']
        .forEach(function (n) { defs[n] = longlat; });
    ['EPSG:3857', 'EPSG:3785', 'EPSG:900913', 'EPSG:102113', 'EPSG:102100', 'GOOGLE',
        'urn:ogc:def:crs:EPSG::3857'].forEach(function (n) { defs[n] = webMercator; });

    return proj4;
})();
