// 关于本应用：应用商店页面的链接由应用ID生成，http链接会交给浏览器打开
function showAbout() {
    var link = $('<a>').text('给我们评分').attr('href', 'https://play.google.com/store/apps/details?id=' + Android.getApplicationId());
    $('#about').text('经典书库：免费阅读中华经典。').append(link);
}
