// 简繁转换：小对照表
var tradTable = {'学': '學', '习': '習', '说': '說', '乐': '樂', '远': '遠', '来': '來',
    '为': '為', '无': '無', '门': '門', '众': '眾', '万': '萬', '论': '論', '语': '語', '经': '經'};
var simpTable = {};
$.each(tradTable, function (simp, trad) { simpTable[trad] = simp; });
function convertText(text, toTrad) {
    var table = toTrad ? tradTable : simpTable;
    return text.replace(/./g, function (ch) { return table[ch] || ch; });
}
