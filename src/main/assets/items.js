// 书目：name 为书籍目录名，zip 为下载地址
var BOOKS_BASE_URL = 'http://localhost:8000/books/';
var items = [
    {name: 'lunyu', title: '论语', zip: BOOKS_BASE_URL + 'lunyu.zip'},
    {name: 'daodejing', title: '道德经', zip: BOOKS_BASE_URL + 'daodejing.zip'}
];
