// 书库页面：列出书目，下载、介绍、删除和阅读书籍
var currentBook = '';
var tradMode = false;

function loadJson(key, empty) {
    return JSON.parse(localStorage.getItem(key) || empty);
}

function setDownloaded(name, done) {
    var downloaded = loadJson('downloaded', '{}');
    if (done) downloaded[name] = true; else delete downloaded[name];
    localStorage.setItem('downloaded', JSON.stringify(downloaded));
}

function button(label, onClick) {
    return $('<button>').text(label).click(onClick);
}

function listBooks() {
    var downloaded = loadJson('downloaded', '{}');
    $('#books').empty();
    $.each(items, function (i, book) {
        var li = $('<li>').append($('<span>').text(book.title));
        if (downloaded[book.name]) {
            li.append(button('阅读', function () { location.hash = book.name; }));
            li.append(button('删除', function () {
                Android.deleteBook(book.name);
                setDownloaded(book.name, false);
                listBooks();
            }));
        } else {
            li.append(button('下载', function () {
                if (Android.downloadBook(book.name, book.zip, 'onBookDownloaded')) {
                    $(this).text('下载中…').prop('disabled', true);
                } else {
                    alert('请先允许存储和网络权限，再下载。');
                }
            }));
        }
        li.append(button('介绍', function () { showBookInfo(book.name); }));
        $('#books').append(li);
    });
}

function showBookInfo(name) {
    var text = Android.getBookInfo(name);
    if (!text) {
        alert('暂无这本书的介绍。');
        return;
    }
    var info = JSON.parse(text);
    alert('作者：' + info.author + '\n' + info.intro);
}

// 下载完毕后由 WebAppInterface 调用
function onBookDownloaded(name, success) {
    var book = $.grep(items, function (item) { return item.name == name; })[0];
    if (success) setDownloaded(name, true); else alert('《' + book.title + '》下载失败。');
    listBooks();
}

// 打开书籍：books2/<name>/text.js 调用 showBook(正文)
function route() {
    currentBook = location.hash.substring(1);
    $('#library').toggle(!currentBook);
    $('#reader').toggle(!!currentBook);
    $('#text').empty();
    if (!currentBook) {
        listBooks();
        return;
    }
    var script = document.createElement('script');
    script.src = 'books2/' + currentBook + '/text.js';
    document.head.appendChild(script);
}

function showBook(text) {
    $.each(convertText(text, tradMode).split('\n'), function (i, line) {
        $('#text').append($('<p>').text(line));
    });
    var bookmark = loadJson('autoBookmark', 'null');
    if (bookmark && bookmark.name == currentBook) window.scrollTo(0, bookmark.top);
}

// 应用切到后台时保存自动书签，回到前台时删除
function saveAutoBookmark() {
    if (currentBook) localStorage.setItem('autoBookmark', JSON.stringify({name: currentBook, top: window.scrollY}));
}

function removeAutoBookmark() {
    localStorage.removeItem('autoBookmark');
}

$(function () {
    showAbout();
    var bookmark = loadJson('autoBookmark', 'null');
    $(window).on('hashchange', route);
    if (bookmark && !location.hash) location.hash = bookmark.name; else route();
    $('#trad').click(function () {
        tradMode = !tradMode;
        $('#text p').each(function () { $(this).text(convertText($(this).text(), tradMode)); });
    });
    $('#speak').click(function () { speakText($('#text').text()); });
    $('#text').on('mouseup touchend', function () {
        $('#dict').text(lookupChar(window.getSelection().toString().charAt(0)));
    });
});
