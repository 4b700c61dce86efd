/* 游戏加速器：页面的定时器按 window.setGameSpeed(rate) 设定的倍速运行 */
(function () {
    var rate = 1;
    var setTimeout0 = window.setTimeout;
    var setInterval0 = window.setInterval;
    function scaled(timer) {
        return function (fn, delay) {
            var args = Array.prototype.slice.call(arguments);
            args[1] = (delay || 0) / rate;
            return timer.apply(window, args);
        };
    }
    window.setTimeout = scaled(setTimeout0);
    window.setInterval = scaled(setInterval0);
    window.setGameSpeed = function (r) {
        if (r > 0) {
            rate = r;
        }
    };
})();
